/*
 * Answers java.sql metadata calls for one connection. Most listings fetch rows from the
 * SynapseDatabaseMetaData given at construction, turn match-everything patterns into null through
 * any, filter column, procedure and schema names here, and copy each row into an Object array in
 * the order of the column list passed to result. Foreign keys take another path: a query on
 * sys_foreignkeys through ForeignKeysResult, with KEY_SEQ counted here. Fixed facts are constants,
 * and any failure comes out as a SQLException through failed.
 */
package CaltaRia;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;


/**
 * The java.sql view of a connection's metadata: each listing runs through
 * SynapseDatabaseMetaData on the connection's session, whose list methods are wired here by what
 * they return, and comes back as a result in memory with the columns java.sql names.
 */
class SynapseDriverMetaData implements DatabaseMetaData
{
    /**
     * The connection getConnection hands back; nothing else in this class uses it.
     */
    private final SynapseConnection connection;
    /**
     * Source of every listing except foreign keys.
     */
    private final SynapseDatabaseMetaData metadata;
    /**
     * Used only by foreignKeys, to build the data source its query runs on.
     */
    private final ConnectionSettings settings;

    SynapseDriverMetaData(SynapseConnection connection, SynapseDatabaseMetaData metadata, ConnectionSettings settings)
    {
        this.connection = connection;
        this.metadata = metadata;
        this.settings = settings;
    }

    /**
     * A result of the columns named, each text unless its name ends with #, which marks an int.
     */
    private static ResultSet result(String columns, List<Object[]> rows) throws SQLException
    {
        // Names are split on commas without trimming, so every list below has no spaces; e.g. A,B#
        // gives a text column A and an int column B.
        String[] names = columns.split(",");
        ColumnSpec[] specs = new ColumnSpec[names.length];
        for (int i = 0; i < names.length; i++)
        {
            // The trailing # alone decides both the column name and the type code and size set
            // below.
            boolean number = names[i].endsWith("#");
            specs[i] = new ColumnSpec();
            // The # is dropped from the exposed name, so DATA_TYPE# is read back as DATA_TYPE.
            specs[i].name = number ? names[i].substring(0, names[i].length() - 1) : names[i];
            specs[i].flags = 1;
            specs[i].type = new RawType();
            specs[i].type.code = number ? 38 : 231;
            specs[i].type.size = number ? 4 : 8000;
        }
        try
        {
            // Each row array must hold one value per column, in the order of the list; a failure
            // in SynapseResultSet becomes SQLState HY000.
            return new SynapseResultSet(specs, rows);
        }
        catch (Exception e)
        {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    private static SQLException failed(Exception e)
    {
        // SQLExceptions pass through unchanged; anything else becomes HY000 with
        // Platform.errorMessage's text and keeps the cause.
        return e instanceof SQLException ? (SQLException) e : new SQLException(Platform.errorMessage(e), "HY000", e);
    }

    /** null for a pattern that matches every name (null or %), else the pattern */
    private static String any(String pattern)
    {
        // E.g. % and null both become null, while T% passes unchanged, and so does an empty
        // string.
        return pattern == null || pattern.equals("%") ? null : pattern;
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException
    {
        List<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            // Catalog, schema and table patterns go through any, and types is passed on as given,
            // null included; rows keep the order the listing returns.
            for (TableRow t : metadata.listTablesOfTypes(any(catalog), any(schemaPattern), any(tableNamePattern), types))
                rows.add(new Object[] { t.catalog, t.schema, t.name, t.type, t.remarks });
        }
        catch (Exception e)
        {
            throw failed(e);
        }
        // Five columns, one for each value in the row arrays above.
        return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS", rows);
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
    {
        List<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            // Every column of every matching table is fetched, and the column pattern is then
            // applied here row by row.
            for (ColumnMetadata c : metadata.listTables(any(catalog), any(schemaPattern), any(tableNamePattern)))
            {
                // With the pattern null or %, every column is kept; otherwise
                // Platform.matchesPattern decides.
                if (any(columnNamePattern) != null && !Platform.matchesPattern(columnNamePattern, c.getName()))
                    continue;
                // NULLABLE uses DatabaseMetaData's columnNullable and columnNoNulls while
                // IS_NULLABLE gives the same fact as YES or NO; getOrdinal plus 1 is reported, so
                // an ordinal of 0 shows as ORDINAL_POSITION 1.
                rows.add(new Object[] { c.getCatalog(), c.getSchema(), c.getTable(), c.getName(), c.getDataType(), c.getTypeName(),
                    c.getColumnSize(), c.getScale(), c.isNullable() ? columnNullable : columnNoNulls, c.getComment(),
                    c.getOrdinal() + 1, c.isNullable() ? "YES" : "NO", c.isIdentity() ? "YES" : "NO" });
            }
        }
        catch (Exception e)
        {
            throw failed(e);
        }
        // Thirteen names for the thirteen values of each row; DATA_TYPE, COLUMN_SIZE,
        // DECIMAL_DIGITS, NULLABLE and ORDINAL_POSITION are int columns.
        return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE#,TYPE_NAME,COLUMN_SIZE#,DECIMAL_DIGITS#,NULLABLE#,REMARKS,ORDINAL_POSITION#,IS_NULLABLE,IS_AUTOINCREMENT", rows);
    }

    /**
     * The columns of the table that the column listing marks as its primary key, each with its
     * place in the key.
     */
    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
    {
        List<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            // The names go to listTables as given, without any, and every column of the table is
            // fetched before the primary key test.
            for (ColumnMetadata c : metadata.listTables(catalog, schema, table))
            {
                // KEY_SEQ and PK_NAME come from the column's properties under KeySeq and
                // PrimaryKeyName.
                if (c.isPrimaryKey())
                    rows.add(new Object[] { c.getCatalog(), c.getSchema(), c.getTable(), c.getName(), c.getProperties().get("KeySeq"), c.getProperties().get("PrimaryKeyName") });
            }
        }
        catch (Exception e)
        {
            throw failed(e);
        }
        return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,KEY_SEQ#,PK_NAME", rows);
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
    {
        // Kind 1: keys the table holds, filtered on its own catalog, schema and table names.
        return foreignKeys(catalog, schema, table, 1);
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
    {
        // Kind 2: keys of other tables that point at this one, filtered on the Referenced names.
        return foreignKeys(catalog, schema, table, 2);
    }

    /**
     * The foreign keys that reference the table (kind 2) or that the table holds (kind 1), as the
     * rows of the system table sys_foreignkeys (ForeignKeysResult) that a query on its own names
     * or on its referenced names asks for; a column's KEY_SEQ counts the columns of its key so far.
     */
    private ResultSet foreignKeys(String catalog, String schema, String table, int kind) throws SQLException
    {
        // The prefix picks which side of each key the WHERE filters on: with kind 2 the query
        // reads ReferencedCatalogName = @CatalogName AND ReferencedSchemaName = ..., with kind 1
        // plain CatalogName, SchemaName and TableName.
        String side = kind == 2 ? "Referenced" : "";
        ParameterList parameters = new ParameterList();
        // The names go in as parameter values compared with =, not as patterns, and each is passed
        // exactly as received.
        parameters.add(new Parameter("@CatalogName", catalog));
        parameters.add(new Parameter("@SchemaName", schema));
        parameters.add(new Parameter("@TableName", table));
        // ForeignKeyType carries the direction as text as well, so both parts of the filter follow
        // the same kind.
        parameters.add(new Parameter("@ForeignKeyType", kind == 2 ? "FOREIGNKEY_TYPE_EXPORT" : "FOREIGNKEY_TYPE_IMPORT"));
        List<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            Command command = new Command(SqlTemplate.of("SELECT * FROM sys_foreignkeys WHERE " + side + "CatalogName = @CatalogName AND "
                + side + "SchemaName = @SchemaName AND " + side + "TableName = @TableName AND ForeignKeyType = @ForeignKeyType"));
            // A PooledDataSource is built with null and these settings on each call, and buildRows
            // runs the command with the four parameters.
            for (ResultRow row : new ForeignKeysResult().buildRows(new PooledDataSource(null, settings), command, parameters))
            {
                // Each row's values are then read by column name from its node.
                ItemNode k = ((LogRequestCallback) row).getNode();
                // KEY_SEQ is one plus the earlier rows of this result with the same FK_NAME (index
                // 9) and FKTABLE_NAME (index 6), ignoring case: rows K/T, K/T, K/U get 1, 2 and 1.
                int sequence = 1;
                for (Object[] before : rows)
                {
                    if (Platform.equalsIgnoreCase((String) before[9], k.getValue("ForeignKeyName")) && Platform.equalsIgnoreCase((String) before[6], k.getValue("TableName")))
                        sequence++;
                }
                // Primary key side first, then foreign key side, in the order of the column list
                // below, which makes indexes 6 and 9 above FKTABLE_NAME and FK_NAME.
                rows.add(new Object[] { k.getValue("ReferencedCatalogName"), k.getValue("ReferencedSchemaName"), k.getValue("ReferencedTableName"),
                    k.getValue("ReferencedColumnName"), k.getValue("CatalogName"), k.getValue("SchemaName"), k.getValue("TableName"), k.getValue("ColumnName"),
                    sequence, k.getValue("ForeignKeyName"), k.getValue("PrimaryKeyName") });
            }
        }
        catch (Exception e)
        {
            throw failed(e);
        }
        return result("PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,FKTABLE_SCHEM,FKTABLE_NAME,FKCOLUMN_NAME,KEY_SEQ#,FK_NAME,PK_NAME", rows);
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException
    {
        List<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            // Rows come from listProcedures, whose elements are IndexRow; the names are passed as
            // given.
            for (IndexRow i : metadata.listProcedures(catalog, schema, table))
            {
                // With unique set, only unique index rows stay, and approximate is not read;
                // NON_UNIQUE is 0 for a unique index and 1 otherwise, and position plus 1 gives
                // ORDINAL_POSITION, so position 0 shows as 1.
                if (!unique || i.unique)
                    rows.add(new Object[] { i.catalog, i.schema, i.table, i.unique ? 0 : 1, i.indexName, i.type, i.position + 1, i.columnName, i.sortOrder });
            }
        }
        catch (Exception e)
        {
            throw failed(e);
        }
        return result("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,NON_UNIQUE#,INDEX_NAME,TYPE#,ORDINAL_POSITION#,COLUMN_NAME,ASC_OR_DESC", rows);
    }

    /**
     * The procedures of the catalog and schema, those whose name matches the pattern.
     */
    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException
    {
        List<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            // Rows come from listSchemas, whose elements are ProcedureRow, with catalog and schema
            // passed through any; the name pattern is applied here.
            for (ProcedureRow p : metadata.listSchemas(any(catalog), any(schemaPattern)))
            {
                // Kept rows carry null remarks, procedureResultUnknown as the type, and the name
                // again as SPECIFIC_NAME.
                if (any(procedureNamePattern) == null || Platform.matchesPattern(procedureNamePattern, p.name))
                    rows.add(new Object[] { p.catalog, p.schema, p.name, null, procedureResultUnknown, p.name });
            }
        }
        catch (Exception e)
        {
            throw failed(e);
        }
        return result("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,REMARKS,PROCEDURE_TYPE#,SPECIFIC_NAME", rows);
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException
    {
        List<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            // Rows come from listTablePrivileges, whose elements are ProcedureColumnRow; catalog,
            // schema and procedure patterns go through any, and the column pattern is applied
            // here.
            for (ProcedureColumnRow p : metadata.listTablePrivileges(any(catalog), any(schemaPattern), any(procedureNamePattern)))
            {
                if (any(columnNamePattern) != null && !Platform.matchesPattern(columnNamePattern, p.name))
                    continue;
                // Direction 1 gives procedureColumnIn, 2 procedureColumnInOut, 4
                // procedureColumnOut and 3 procedureColumnReturn; any other value, e.g. 0 or 5,
                // gives procedureColumnUnknown.
                int type = p.direction == 1 ? procedureColumnIn : p.direction == 2 ? procedureColumnInOut : p.direction == 4 ? procedureColumnOut
                    : p.direction == 3 ? procedureColumnReturn : procedureColumnUnknown;
                // ordinal plus 1 becomes ORDINAL_POSITION, and nullable becomes procedureNullable
                // or procedureNoNulls.
                rows.add(new Object[] { p.catalog, p.schema, p.procedureName, p.name, type, p.dataType, p.typeName, p.precision, p.length, p.scale,
                    p.nullable ? procedureNullable : procedureNoNulls, p.ordinal + 1 });
            }
        }
        catch (Exception e)
        {
            throw failed(e);
        }
        return result("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE#,DATA_TYPE#,TYPE_NAME,PRECISION#,LENGTH#,SCALE#,NULLABLE#,ORDINAL_POSITION#", rows);
    }

    @Override
    public ResultSet getSchemas() throws SQLException
    {
        // Both filters null, so every schema of every catalog the listing returns.
        return getSchemas(null, null);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
    {
        List<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            // Rows come from listFunctions, whose elements are SchemaRow; the catalog goes through
            // any and the schema pattern is matched here.
            for (SchemaRow s : metadata.listFunctions(any(catalog)))
            {
                if (any(schemaPattern) == null || Platform.matchesPattern(schemaPattern, s.schema))
                    rows.add(new Object[] { s.schema, s.catalog });
            }
        }
        catch (Exception e)
        {
            throw failed(e);
        }
        // Schema first, then catalog, as in each row array above.
        return result("TABLE_SCHEM,TABLE_CATALOG", rows);
    }

    @Override
    public ResultSet getCatalogs() throws SQLException
    {
        List<Object[]> rows = new ArrayList<Object[]>();
        try
        {
            // Rows come from listTableTypes, whose elements are CatalogRow, one name per row with
            // no filter.
            for (CatalogRow c : metadata.listTableTypes())
                rows.add(new Object[] { c.name });
        }
        catch (Exception e)
        {
            throw failed(e);
        }
        return result("TABLE_CAT", rows);
    }

    @Override
    public ResultSet getTableTypes() throws SQLException
    {
        List<Object[]> rows = new ArrayList<Object[]>();
        // A fixed list, built without asking the server or the listing object.
        rows.add(new Object[] { "SYSTEM TABLE" });
        rows.add(new Object[] { "TABLE" });
        rows.add(new Object[] { "VIEW" });
        return result("TABLE_TYPE", rows);
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        // The connection that built this object, even if it has closed since.
        return connection;
    }

    @Override
    public String getDatabaseProductName() throws SQLException
    {
        // A constant, whatever server the connection reached.
        return "Azure Synapse";
    }

    @Override
    public String getDriverName() throws SQLException
    {
        // Read from DriverInfo on each call, like the version values below.
        return DriverInfo.getProviderInfo("Product");
    }

    @Override
    public String getDriverVersion() throws SQLException
    {
        return DriverInfo.getProviderInfo("Version");
    }

    @Override
    public int getDriverMajorVersion()
    {
        // Parsed the same way as SynapseDriver.getMajorVersion, so both give the same answer;
        // Version needs at least two dot-separated integer parts.
        return Integer.parseInt(DriverInfo.getProviderInfo("Version").split("\\.")[0]);
    }

    @Override
    public int getDriverMinorVersion()
    {
        return Integer.parseInt(DriverInfo.getProviderInfo("Version").split("\\.")[1]);
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException
    {
        return "\"";
    }

    @Override
    public String getCatalogSeparator() throws SQLException
    {
        return ".";
    }

    @Override
    public String getSchemaTerm() throws SQLException
    {
        return "schema";
    }

    @Override
    public String getCatalogTerm() throws SQLException
    {
        return "database";
    }

    @Override
    public String getProcedureTerm() throws SQLException
    {
        return "stored procedure";
    }

    @Override
    public String getSearchStringEscape() throws SQLException
    {
        return "\\";
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        // Reports writable whatever the connection settings are.
        return false;
    }

    // What the java.sql interface asks beyond the above is not supported.

    @Override
    public boolean allProceduresAreCallable() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean allTablesAreSelectable() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean deletesAreDetected(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getAttributes(String arg0, String arg1, String arg2, String arg3) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getBestRowIdentifier(String arg0, String arg1, String arg2, int arg3, boolean arg4) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getClientInfoProperties() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getColumnPrivileges(String arg0, String arg1, String arg2, String arg3) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Cross references are not listed; only imported and exported keys are.
     */
    @Override
    public ResultSet getCrossReference(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Database version numbers are not reported, so callers that ask get an exception rather than
     * a number.
     */
    @Override
    public int getDatabaseMajorVersion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getDatabaseMinorVersion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getDefaultTransactionIsolation() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public String getExtraNameCharacters() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getFunctionColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * getFunctions throws; listFunctions feeds getSchemas instead.
     */
    @Override
    public ResultSet getFunctions(String arg0, String arg1, String arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The JDBC version level is not reported either.
     */
    @Override
    public int getJDBCMajorVersion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getJDBCMinorVersion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxBinaryLiteralLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxCatalogNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxCharLiteralLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxColumnNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxColumnsInGroupBy() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxColumnsInIndex() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxColumnsInOrderBy() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxColumnsInSelect() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxColumnsInTable() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxConnections() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxCursorNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxIndexLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxProcedureNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxRowSize() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxSchemaNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxStatementLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxStatements() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxTableNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxTablesInSelect() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getMaxUserNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public String getNumericFunctions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getPseudoColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getResultSetHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public String getSQLKeywords() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public int getSQLStateType() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public String getStringFunctions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getSuperTables(String arg0, String arg1, String arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getSuperTypes(String arg0, String arg1, String arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public String getSystemFunctions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Table privileges are not listed; listTablePrivileges feeds getProcedureColumns instead.
     */
    @Override
    public ResultSet getTablePrivileges(String arg0, String arg1, String arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public String getTimeDateFunctions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * getTypeInfo throws, so type facts come only from the DATA_TYPE and TYPE_NAME columns of
     * getColumns and getProcedureColumns.
     */
    @Override
    public ResultSet getTypeInfo() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getUDTs(String arg0, String arg1, String arg2, int[] arg3) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public ResultSet getVersionColumns(String arg0, String arg1, String arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean insertsAreDetected(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean isCatalogAtStart() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean isWrapperFor(Class<?> arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean locatorsUpdateCopy() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean nullsAreSortedAtStart() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean nullsAreSortedHigh() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean nullsAreSortedLow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean othersDeletesAreVisible(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean othersInsertsAreVisible(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean othersUpdatesAreVisible(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean ownDeletesAreVisible(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean ownInsertsAreVisible(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean ownUpdatesAreVisible(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Every supports question from here on throws rather than answering false, so a caller probing
     * features gets an exception, not a yes or no.
     */
    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsANSI92FullSQL() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsBatchUpdates() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsColumnAliasing() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsConvert() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsConvert(int arg0, int arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsFullOuterJoins() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsGroupBy() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsGroupByUnrelated() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsLikeEscapeClause() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsMultipleOpenResults() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsMultipleResultSets() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsMultipleTransactions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsNamedParameters() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsNonNullableColumns() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsOrderByUnrelated() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsOuterJoins() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsPositionedDelete() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsPositionedUpdate() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsResultSetConcurrency(int arg0, int arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsResultSetHoldability(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsResultSetType(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsSavepoints() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsSelectForUpdate() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsStatementPooling() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsStoredProcedures() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsSubqueriesInExists() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsSubqueriesInIns() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsTableCorrelationNames() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsTransactionIsolationLevel(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsTransactions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsUnion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean supportsUnionAll() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * unwrap throws, so this object cannot be reached through the java.sql wrapper calls.
     */
    @Override
    public <T> T unwrap(Class<T> arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean updatesAreDetected(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean usesLocalFilePerTable() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public boolean usesLocalFiles() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The product version, URL and user name are not reported either.
     */
    @Override
    public String getDatabaseProductVersion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public String getURL() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    @Override
    public String getUserName() throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
