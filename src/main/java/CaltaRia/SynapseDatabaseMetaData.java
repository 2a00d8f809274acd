/*
 * Reads catalog metadata for a database server over an open session. It builds either EXEC calls
 * to the sys catalog procedures (sp_pkeys, sp_columns, sp_statistics, sp_fkeys, sp_tables) or
 * parameterized INFORMATION_SCHEMA and sys queries bound through QueryBinder, and turns each
 * result row into a row object. The column listing runs three queries (primary keys, identity
 * columns, then the column list), matches them by schema, table and column name, and may run a
 * fourth query to fill in types it could not map. Column and table comments come from an extended
 * property named in the connection settings. They are read on first use and kept in instance
 * fields for later calls. A static helper also converts column specs carrying a raw type code into
 * ColumnInfo descriptors.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Every query runs through a new QueryExecutor on the session and config held by the base class,
 * and every type mapping ends in the base class's dbMetadata.map.
 */
final class SynapseDatabaseMetaData
extends SynapseMetadataBase {
    private static final String SCHEMAS_QUERY;
    private static final String DATABASES_QUERY;
    private static final String COLUMNS_QUERY;
    private static final String ROUTINES_QUERY;
    private static final String PARAMETERS_QUERY;
    private static final String IDENTITY_COLUMNS_QUERY;
    private static final String COLUMN_COMMENTS_QUERY;
    private static final String TABLE_COMMENTS_QUERY;
    private TypeLookup typeLookup = null;
    /**
     * Stays null until the first table listing with a configured table comment property, then is
     * reused by every later call on this instance.
     */
    private ArrayList<TableComment> tableComments;
    /**
     * Column comments grouped by a key made of the double-quote wrapped schema and table names
     * joined by a dot. The key is built the same way where it is filled and where it is looked up,
     * and the two must stay identical or every lookup misses.
     */
    private HashMap<String, ArrayList<ColumnComment>> columnComments;

    public SynapseDatabaseMetaData(ConnectionSettings settings, SynapseSession session, ConnectionOptions config) {
        super(settings, session, config);
    }

    /**
     * Returns one ColumnMetadata per row of sp_columns for the catalog, owner and table given; a
     * null argument is sent as NULL. The primary key and identity rows are read fully into lists
     * first, so each column row can be checked against them while the column reader is still open.
     */
    @Override
    public ColumnMetadata[] listTables(String tableCatalog, String tableOwner, String tableName) throws Exception {
        BaseTokenReader reader;
        ArrayList<ColumnMetadata> descs;
        // Comments load only when a property name is set and no earlier call has filled the map.
        // An empty result still leaves a non-null, empty map, so the query is not repeated.
        if (this.config.getSettings().columnCommentProperty != null && this.config.getSettings().columnCommentProperty.length() > 0 && this.columnComments == null) {
            ArrayList<ColumnComment> columnComments = this.readColumnComments(this.config.getSettings().columnCommentProperty);
            if (columnComments != null) {
                this.columnComments = new HashMap();
                for (ColumnComment cc : columnComments) {
                    ArrayList<ColumnComment> comments = null;
                    // A table with several commented columns gets one list under one key; for
                    // example two comments on dbo.T land in the same list, in query order.
                    String key = StringUtils.wrap(cc.schemaName, "\"", "\"") + "." + StringUtils.wrap(cc.tableName, "\"", "\"");
                    if (this.columnComments.containsKey(key)) {
                        comments = this.columnComments.get(key);
                    } else {
                        comments = new ArrayList<ColumnComment>();
                        this.columnComments.put(key, comments);
                    }
                    comments.add(cc);
                }
            }
        }
        StringBuilder sql = new StringBuilder();
        // The catalog argument is used both as the database prefix of the EXEC and as
        // table_qualifier.
        SynapseDatabaseMetaData.appendProcedureCall(sql, "[", "]", tableCatalog, "sp_pkeys", new String[]{"table_name", tableName, "table_owner", tableOwner, "table_qualifier", tableCatalog});
        reader = new QueryExecutor(this.session, this.config, sql.toString()).execute();
        ArrayList<PrimaryKeyRow> boundPrimaryKeys = new ArrayList<PrimaryKeyRow>();
        while (reader.readNext()) {
            PrimaryKeyRow pk = PrimaryKeyRow.read(reader);
            boundPrimaryKeys.add(pk);
        }
        // The reader is closed before the next query runs on the same session.
        reader.close();
        String bindSql = SynapseDatabaseMetaData.IDENTITY_COLUMNS_QUERY;
        SqlTemplate template = SqlTemplate.of(bindSql);
        ParameterList parameters = new ParameterList();
        parameters.add(new Parameter("@table_name", tableName));
        parameters.add(new Parameter("@table_owner", tableOwner));
        parameters.add(new Parameter("@table_qualifier", tableCatalog));
        // The identity query has no @column_name placeholder. The same list is bound again to
        // COLUMNS_QUERY further down, where a null value turns off the column filter.
        parameters.add(new Parameter("@column_name", null));
        bindSql = QueryBinder.bind(template, parameters);
        reader = new QueryExecutor(this.session, this.config, bindSql).execute();
        ArrayList<ProcedureKeyRow> boundIdentityCols = new ArrayList<ProcedureKeyRow>();
        while (reader.readNext()) {
            ProcedureKeyRow ident = ProcedureKeyRow.read(reader);
            boundIdentityCols.add(ident);
        }
        reader.close();
        sql.setLength(0);
        // A null column_name is written as NULL, so all columns of the matched tables are
        // returned.
        SynapseDatabaseMetaData.appendProcedureCall(sql, "[", "]", tableCatalog, "sp_columns", new String[]{"table_name", tableName, "table_owner", tableOwner, "table_qualifier", tableCatalog, "column_name", null});
        QueryExecutor executor = new QueryExecutor(this.session, this.config, sql.toString());
        BaseTokenReader columnReader = null;
        columnReader = executor.execute();
        descs = new ArrayList<ColumnMetadata>();
        while (columnReader.readNext()) {
            String newTableQualifier = (String)columnReader.getValueByName("TABLE_QUALIFIER");
            String newTableOwner = (String)columnReader.getValueByName("TABLE_OWNER");
            String newTableName = (String)columnReader.getValueByName("TABLE_NAME");
            String columnName = (String)columnReader.getValueByName("COLUMN_NAME");
            Integer ordinalPos = (Integer)columnReader.getValueByName("ORDINAL_POSITION");
            // The column counts as nullable only when IS_NULLABLE matches YES under Texts.same; a
            // null or any other text gives false.
            boolean isNullable = Texts.same("YES", (String)columnReader.getValueByName("IS_NULLABLE"));
            String typeName = (String)columnReader.getValueByName("TYPE_NAME");
            Hashtable<String, Object> properties = new Hashtable<String, Object>();
            // Both properties hold the raw server type name, before any mapping.
            properties.put("ProviderType", typeName);
            properties.put("SystemDataType", typeName);
            boolean isIdentity = false;
            // The match is by schema, table and column name.
            for (ProcedureKeyRow ident : boundIdentityCols) {
                if (!Texts.same(ident.columnName, columnName) || !Texts.same(ident.tableName, newTableName) || !Texts.same(ident.schemaName, newTableOwner)) continue;
                isIdentity = true;
                break;
            }
            boolean isUniqueIdentifier = Texts.same("UniqueIdentifier", typeName);
            // A result of -99 marks a name toJdbcType could not map; the pass after this loop
            // tries to resolve those from INFORMATION_SCHEMA.COLUMNS.
            int dataType = sqlTypes.toJdbcType(typeName);
            // Each size falls back to 0 when the value is null or its text does not parse; for
            // example a LENGTH of "40" gives 40, and a missing one gives 0.
            int columnLength = (int)(columnReader.getValueByName("LENGTH") != null ? Texts.toIntOr(columnReader.getValueByName("LENGTH").toString(), 0) : 0L);
            int columnPrecision = (int)(columnReader.getValueByName("PRECISION") != null ? Texts.toIntOr(columnReader.getValueByName("PRECISION").toString(), 0) : 0L);
            int columnScale = (int)(columnReader.getValueByName("SCALE") != null ? Texts.toIntOr(columnReader.getValueByName("SCALE").toString(), 0) : 0L);
            // mapDataType first blanks the size fields that do not apply to the type, then asks
            // dbMetadata.map for the final type name, size and digits.
            SqlTypeInfo typeInfo = this.mapDataType(dataType, columnLength, columnPrecision, columnScale);
            boolean isPrimaryKey = false;
            for (PrimaryKeyRow pk : boundPrimaryKeys) {
                if (!Texts.same(pk.columnName, columnName) || !Texts.same(pk.tableName, newTableName) || !Texts.same(pk.schemaName, newTableOwner)) continue;
                isPrimaryKey = true;
                // The first matching key row supplies the key name and the column's sequence
                // within the key.
                properties.put("PrimaryKeyName", pk.pkName);
                properties.put("KeySeq", pk.keySeq);
                break;
            }
            String columnComment = null;
            if (this.columnComments != null) {
                String key = StringUtils.wrap(newTableOwner, "\"", "\"") + "." + StringUtils.wrap(newTableName, "\"", "\"");
                ArrayList<ColumnComment> comments = null;
                comments = this.columnComments.containsKey(key) ? this.columnComments.get(key) : null;
                if (comments != null) {
                    for (ColumnComment cc : comments) {
                        // Unlike the key and identity checks, the column name here is compared
                        // with String.equals, so it must be non-null and must match exactly.
                        if (!columnName.equals(cc.columnName)) continue;
                        columnComment = cc.comment;
                        break;
                    }
                }
            }
            // ORDINAL_POSITION is 1-based and the stored ordinal is 0-based, so position 3 becomes
            // 2. The comment is null when none matched.
            descs.add(new ColumnMetadata(ordinalPos.intValue() - 1, newTableQualifier, newTableOwner, newTableName, columnName, typeInfo.dataType, typeInfo.typeName, typeInfo.columnSize, typeInfo.decimalDigits, false, false, false, isNullable, isUniqueIdentifier, isPrimaryKey, isIdentity, columnComment, null, properties));
        }
        columnReader.close();
        int count = descs.size();
        // Column types are loaded once, on the first column whose provider type is unknown
        ArrayList<ColumnTypeRow> boundColumnTypes = null;
        // Only entries still at -99 are reworked, and their indexes are kept so the result order
        // matches the sp_columns order.
        for (int i = 0; i < count; ++i) {
            ColumnMetadata desc = descs.get(i);
            int dataType = desc.getDataType();
            if (dataType != -99) continue;
            if (boundColumnTypes == null) {
                String ctSql = SynapseDatabaseMetaData.COLUMNS_QUERY;
                SqlTemplate ctTemplate = SqlTemplate.of(ctSql);
                // Bound with the same parameter list as the identity query, so the type rows are
                // limited to the same table, owner and catalog, and @column_name stays null.
                ctSql = QueryBinder.bind(ctTemplate, parameters);
                QueryExecutor ctExecutor = new QueryExecutor(this.session, this.config, ctSql);
                BaseTokenReader ctReader = null;
                boundColumnTypes = new ArrayList();
                ctReader = ctExecutor.execute();
                while (ctReader.readNext()) {
                    ColumnTypeRow ctRow = ColumnTypeRow.read(ctReader);
                    boundColumnTypes.add(ctRow);
                }
                ctReader.close();
            }
            for (ColumnTypeRow columnType : boundColumnTypes) {
                // The first nonblank result of resolve for this column's catalog, schema, table
                // and column sets the new type. If none is nonblank, dataType stays -99 and is
                // mapped as it is.
                String colDataType = columnType.resolve(desc.getCatalog(), desc.getSchema(), desc.getTable(), desc.getColumn());
                if (Texts.isBlank(colDataType)) continue;
                dataType = sqlTypes.toJdbcType(colDataType);
                break;
            }
            SqlTypeInfo typeInfo = this.mapDataType(dataType, desc.getLength(), desc.getPrecision(), desc.getScale());
            // All fields except the mapped type, name, size and digits are copied from the old
            // entry. The copy replaces the old entry at the same index.
            ColumnMetadata newDesc = ColumnMetadata.withType(desc, desc.getOrdinal(), desc.getCatalog(), desc.getSchema(), desc.getTable(), desc.getTableType(), desc.getColumn(), desc.getRemarks(), typeInfo.dataType, desc.getRadix(), typeInfo.typeName, typeInfo.columnSize, typeInfo.decimalDigits, desc.isAutoIncrement(), desc.isGenerated(), desc.isSearchable(), desc.isNullable(), desc.isUniqueIdentifier(), desc.isPrimaryKey(), desc.isIdentity(), desc.getComment(), desc.getProperties());
            descs.set(i, newDesc);
        }
        return descs.toArray(new ColumnMetadata[0]);
    }

    @Override
    ProcedureRow[] listSchemas(String procedureCatalog, String procedureOwner) throws Exception {
        String sql = SynapseDatabaseMetaData.ROUTINES_QUERY;
        SqlTemplate template = SqlTemplate.of(sql);
        ParameterList parameters = new ParameterList();
        parameters.add(new Parameter("@Catalog", procedureCatalog));
        parameters.add(new Parameter("@Owner", procedureOwner));
        parameters.add(new Parameter("@Name", null));
        parameters.add(new Parameter("@Type", "PROCEDURE"));
        sql = QueryBinder.bind(template, parameters);
        QueryExecutor executor = new QueryExecutor(this.session, this.config, sql);
        BaseTokenReader reader = null;
        ArrayList<ProcedureRow> descs = new ArrayList<ProcedureRow>();
        reader = executor.execute();
        while (reader.readNext()) {
            // Only the routine catalog, schema, name and type are kept; the last two values are
            // left null.
            ProcedureRow desc = new ProcedureRow((String)reader.getValueByName("ROUTINE_CATALOG"), (String)reader.getValueByName("ROUTINE_SCHEMA"), (String)reader.getValueByName("ROUTINE_NAME"), (String)reader.getValueByName("ROUTINE_TYPE"), null, null);
            descs.add(desc);
        }
        reader.close();
        return descs.toArray(new ProcedureRow[0]);
    }

    @Override
    ProcedureColumnRow[] listTablePrivileges(String procedureCatalog, String procedureOwner, String procedureName) throws Exception {
        String sql = SynapseDatabaseMetaData.PARAMETERS_QUERY;
        SqlTemplate template = SqlTemplate.of(sql);
        ParameterList parameters = new ParameterList();
        parameters.add(new Parameter("@Catalog", procedureCatalog));
        parameters.add(new Parameter("@Owner", procedureOwner));
        parameters.add(new Parameter("@Name", procedureName));
        parameters.add(new Parameter("@Parameter", null));
        sql = QueryBinder.bind(template, parameters);
        QueryExecutor executor = new QueryExecutor(this.session, this.config, sql);
        BaseTokenReader reader = executor.execute();
        ArrayList<ProcedureColumnRow> descs = new ArrayList<ProcedureColumnRow>();
        while (reader.readNext()) {
            Integer ordinalPos = (Integer)reader.getValueByName("ORDINAL_POSITION");
            String specificCatalog = (String)reader.getValueByName("SPECIFIC_CATALOG");
            String specificSchema = (String)reader.getValueByName("SPECIFIC_SCHEMA");
            String specificName = (String)reader.getValueByName("SPECIFIC_NAME");
            String parameterMode = (String)reader.getValueByName("PARAMETER_MODE");
            // Modes IN, OUT and INOUT give 1, 4 and 2; any other or null mode leaves 0.
            int direction = 0;
            if (Texts.same("IN", parameterMode)) {
                direction = 1;
            } else if (Texts.same("OUT", parameterMode)) {
                direction = 4;
            } else if (Texts.same("INOUT", parameterMode)) {
                direction = 2;
            }
            // A row flagged as the result sets 3 whatever its mode, so this check must come after
            // the mode checks.
            if (Texts.same("YES", (String)reader.getValueByName("IS_RESULT"))) {
                direction = 3;
            }
            String parameterName = (String)reader.getValueByName("PARAMETER_NAME");
            String dataType = (String)reader.getValueByName("DATA_TYPE");
            ArrayList properties = null;
            // For table-type parameters the user defined type name is attached as a flat list of a
            // key followed by its value.
            if (Texts.same("table type", dataType)) {
                String udt_name = (String)reader.getValueByName("USER_DEFINED_TYPE_NAME");
                properties = new ArrayList();
                properties.add("USER_DEFINED_TYPE_NAME");
                properties.add(udt_name);
            }
            int type = sqlTypes.toJdbcType(dataType);
            // Uses the octet length when the row has one, otherwise the default size for the
            // mapped type.
            Integer maxLength = reader.getValueByName("CHARACTER_OCTET_LENGTH") != null ? (Integer)reader.getValueByName("CHARACTER_OCTET_LENGTH") : Integer.valueOf(ColumnSizes.defaultSize(type));
            // The sizes start from type defaults. Slot 1 holds precision and slot 2 holds
            // scale, and each is overwritten only when the row supplies a value.
            int[] sizes = ColumnSizes.sizesFor(type, maxLength + "", ColumnSizes.defaultDecimalDigits(type) + "");
            // The raw value is normalized and parsed by Numbers.parser; when the column is null,
            // unsetId is used and the precision slot keeps its default.
            Integer precision = reader.getValueByName("NUMERIC_PRECISION") != null ? (Integer)Numbers.parser.parse(Numbers.parser.normalize(reader.getValueByName("NUMERIC_PRECISION")), 4, 0) : this.unsetId;
            if (precision != null && precision != this.unsetId) {
                sizes[1] = precision;
            }
            Integer scale = reader.getValueByName("NUMERIC_SCALE") != null ? (Integer)Numbers.parser.parse(Numbers.parser.normalize(reader.getValueByName("NUMERIC_SCALE")), 4, 0) : this.unsetId;
            if (scale != null && scale != this.unsetId) {
                sizes[2] = scale;
            }
            // The ordinal is made 0-based. The second argument is the qualified, quoted name that
            // sqlTypes builds from catalog, schema, routine and parameter name.
            ProcedureColumnRow desc = new ProcedureColumnRow(ordinalPos - 1, sqlTypes.quoteQualifiedName(specificCatalog, specificSchema, specificName, parameterName), specificCatalog, specificSchema, specificName, parameterName, direction, type, maxLength, sizes[1], sizes[2], true, false, dataType, null, properties);
            descs.add(desc);
        }
        reader.close();
        return descs.toArray(new ProcedureColumnRow[0]);
    }

    /**
     * Lists index columns of the table from sp_statistics, reading each value by column position
     * and converting it to text or null.
     */
    @Override
    IndexRow[] listProcedures(String tableCatalog, String tableOwner, String tableName) throws Exception {
        String indexName;
        StringBuilder sql = new StringBuilder();
        SynapseDatabaseMetaData.appendProcedureCall(sql, "[", "]", tableCatalog, "sp_statistics", new String[]{"table_name", tableName, "table_owner", tableOwner, "table_qualifier", tableCatalog});
        QueryExecutor executor = new QueryExecutor(this.session, this.config, sql.toString());
        BaseTokenReader reader = null;
        ArrayList<IndexRow> indexes = new ArrayList<IndexRow>();
        try {
            reader = executor.execute();
            IndexRow index = null;
            String order = null;
            while (reader.readNext()) {
                // Position 5 holds the index name and position 7 the column's place within the
                // index.
                indexName = SynapseDatabaseMetaData.toStringOrNull(reader.getValue(5));
                order = SynapseDatabaseMetaData.toStringOrNull(reader.getValue(7));
                // Rows with a blank index name are skipped, so only index rows are returned.
                if (Texts.isBlank(indexName)) continue;
                // The unique flag is true only when position 3 parses to 0; text that does not
                // parse gives -1 and so false. The order is made 0-based, with a missing order
                // treated as 1, so it becomes 0.
                index = new IndexRow(SynapseDatabaseMetaData.toStringOrNull(reader.getValue(0)), SynapseDatabaseMetaData.toStringOrNull(reader.getValue(1)), SynapseDatabaseMetaData.toStringOrNull(reader.getValue(2)), indexName, SynapseDatabaseMetaData.toStringOrNull(reader.getValue(8)), Texts.toIntOr(SynapseDatabaseMetaData.toStringOrNull(reader.getValue(3)), -1) == 0, false, Texts.toIntOr(SynapseDatabaseMetaData.toStringOrNull(reader.getValue(6)), 0), SynapseDatabaseMetaData.toStringOrNull(reader.getValue(9)), Texts.toIntOr(order, 1) - 1, null);
                indexes.add(index);
            }
        }
        finally {
            // The reader is null when execute itself threw, so there is nothing to close.
            if (reader != null) {
                reader.close();
            }
        }
        return indexes.toArray(new IndexRow[0]);
    }

    /**
     * Lists foreign key rows from sp_fkeys for the table. columnKind picks whether the table is
     * looked up as the referenced side or as the referencing side.
     */
    @Override
    ForeignKeyRow[] listColumns(String tableCatalog, String tableOwner, String tableName, int columnKind) throws Exception {
        ForeignKeyRow index;
        String pkTableCatalog = null;
        String pkTableSchema = null;
        String pkTable = null;
        String fkTableCatalog = null;
        String fkTableSchema = null;
        String fkTable = null;
        // With columnKind 2 the table fills the pktable arguments and the fktable ones stay NULL;
        // any other value does the reverse.
        if (columnKind == 2) {
            pkTableCatalog = tableCatalog;
            pkTableSchema = tableOwner;
            pkTable = tableName;
        } else {
            fkTableCatalog = tableCatalog;
            fkTableSchema = tableOwner;
            fkTable = tableName;
        }
        StringBuilder sql = new StringBuilder();
        SynapseDatabaseMetaData.appendProcedureCall(sql, "[", "]", tableCatalog, "sp_fkeys", new String[]{"pktable_qualifier", pkTableCatalog, "pktable_owner", pkTableSchema, "pktable_name", pkTable, "fktable_qualifier", fkTableCatalog, "fktable_owner", fkTableSchema, "fktable_name", fkTable});
        QueryExecutor executor = new QueryExecutor(this.session, this.config, sql.toString());
        BaseTokenReader reader = null;
        ArrayList<ForeignKeyRow> indexes = new ArrayList<ForeignKeyRow>();
        try {
            reader = executor.execute();
            while (reader.readNext()) {
                // Positions 0 to 7 are passed in order, then 12 before 11, then 13 parsed as an
                // int that defaults to 0.
                index = new ForeignKeyRow(SynapseDatabaseMetaData.toStringOrNull(reader.getValue(0)), SynapseDatabaseMetaData.toStringOrNull(reader.getValue(1)), SynapseDatabaseMetaData.toStringOrNull(reader.getValue(2)), SynapseDatabaseMetaData.toStringOrNull(reader.getValue(3)), SynapseDatabaseMetaData.toStringOrNull(reader.getValue(4)), SynapseDatabaseMetaData.toStringOrNull(reader.getValue(5)), SynapseDatabaseMetaData.toStringOrNull(reader.getValue(6)), SynapseDatabaseMetaData.toStringOrNull(reader.getValue(7)), SynapseDatabaseMetaData.toStringOrNull(reader.getValue(12)), SynapseDatabaseMetaData.toStringOrNull(reader.getValue(11)), Texts.toIntOr(SynapseDatabaseMetaData.toStringOrNull(reader.getValue(13)), 0), null);
                indexes.add(index);
            }
        }
        finally {
            if (reader != null) {
                reader.close();
            }
        }
        return indexes.toArray(new ForeignKeyRow[0]);
    }

    /**
     * Lists tables from sp_tables, optionally limited to the given types. A missing remark is
     * filled from the configured table comment property when one matches.
     */
    @Override
    TableRow[] listTablesOfTypes(String tableCatalog, String tableOwner, String tableName, String[] types) throws Exception {
        // Table comments are read once per instance, on the first call with a configured property
        // name.
        if (this.config.getSettings().tableCommentProperty != null && this.config.getSettings().tableCommentProperty.length() > 0 && this.tableComments == null) {
            this.tableComments = this.readTableComments(this.config.getSettings().tableCommentProperty);
        }
        String tableType = null;
        StringBuilder sql = new StringBuilder();
        // A null or empty types array leaves tableType null, so table_type is sent as NULL.
        if (types != null && types.length != 0) {
            // The list is passed as one value, which appendValue quotes.
            for (int i = 0; i < types.length; ++i) {
                if (i > 0) {
                    sql.append(",");
                }
                // A null entry becomes the literal text null between the quotes, and each single
                // quote in a type is doubled; for example, {"TABLE","VIEW"} gives 'TABLE','VIEW'.
                sql.append("'").append(types[i] == null ? null : types[i].replace("'", "''")).append("'");
            }
            tableType = sql.toString();
        }
        // The same buffer is cleared and reused for the EXEC text.
        sql.setLength(0);
        SynapseDatabaseMetaData.appendProcedureCall(sql, "[", "]", tableCatalog, "sp_tables", new String[]{"table_name", tableName, "table_owner", tableOwner, "table_qualifier", tableCatalog, "table_type", tableType});
        QueryExecutor executor = new QueryExecutor(this.session, this.config, sql.toString());
        ArrayList<TableRow> tables = new ArrayList<TableRow>();
        BaseTokenReader reader = null;
        try {
            reader = executor.execute();
            while (reader.readNext()) {
                String table_qualifier = reader.getValue(0) != null ? reader.getValue(0).toString() : null;
                String table_owner = reader.getValue(1) != null ? reader.getValue(1).toString() : null;
                String table_name = reader.getValue(2) != null ? reader.getValue(2).toString() : null;
                String table_type = reader.getValue(3) != null ? reader.getValue(3).toString() : null;
                String remarks = reader.getValue(4) != null ? reader.getValue(4).toString() : null;
                // The server's remark wins. A configured comment is used only when the remark is
                // null and the schema and table names match exactly, with the first match taken.
                if (remarks == null && this.tableComments != null) {
                    for (TableComment tc : this.tableComments) {
                        if (!tc.schemaName.equals(table_owner) || !tc.tableName.equals(table_name)) continue;
                        remarks = tc.comment;
                        break;
                    }
                }
                TableRow desc = new TableRow(table_qualifier, table_owner, table_name, table_type, null, remarks, false, null);
                tables.add(desc);
            }
        }
        finally {
            if (reader != null) {
                reader.close();
            }
        }
        return tables.toArray(new TableRow[0]);
    }

    public static void appendProcedureCall(StringBuilder sql, String lq, String rq, String schema, String procedure, String[] parameters) {
        sql.append("EXEC ");
        if (!Texts.isBlank(schema)) {
            SynapseDatabaseMetaData.appendEscaped(sql, schema, lq, rq);
            sql.append(Strings.DOT);
        }
        sql.append("sys.").append(procedure);
        if (parameters != null && parameters.length > 0) {
            // The count rounds down, so an odd trailing name is dropped; a length of 5 gives 2
            // pairs.
            int count = parameters.length / 2;
            for (int i = 0; i < count; ++i) {
                if (i > 0) {
                    sql.append(",");
                }
                String name = parameters[2 * i];
                String value = parameters[2 * i + 1];
                sql.append(" @").append(name).append(" = ");
                // A null value is written as the bare keyword NULL, not as a quoted string.
                if (value == null) {
                    sql.append("NULL");
                    continue;
                }
                StringUtils.appendValue(sql, value);
            }
        }
    }

    /**
     * Wraps str in lq and rq and doubles each ] when lq is [, or each double quote when lq is a
     * double quote; for example a]b becomes [a]]b]. A null buffer or string appends nothing at
     * all, not even the quotes.
     */
    private static void appendEscaped(StringBuilder sql, String str, String lq, String rq) {
        if (sql == null || str == null) {
            return;
        }
        sql.append(lq);
        for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            if (Texts.same("[", lq) && c == ']' || Texts.same("\"", lq) && c == '\"') {
                sql.append(c);
            }
            sql.append(c);
        }
        sql.append(rq);
    }

    @Override
    SchemaRow[] listFunctions(String procedureCatalog) throws Exception {
        String sql = SynapseDatabaseMetaData.SCHEMAS_QUERY;
        SqlTemplate template = SqlTemplate.of(sql);
        ParameterList parameters = new ParameterList();
        parameters.add(new Parameter("@Catalog", procedureCatalog));
        parameters.add(new Parameter("@Owner", null));
        sql = QueryBinder.bind(template, parameters);
        QueryExecutor executor = new QueryExecutor(this.session, this.config, sql);
        BaseTokenReader reader = null;
        ArrayList<SchemaRow> descs = new ArrayList<SchemaRow>();
        reader = executor.execute();
        while (reader.readNext()) {
            // Positions 0 and 1 are the catalog and schema names, in the SELECT order.
            SchemaRow desc = new SchemaRow((String)reader.getValue(0), (String)reader.getValue(1), null);
            descs.add(desc);
        }
        reader.close();
        return descs.toArray(new SchemaRow[0]);
    }

    @Override
    CatalogRow[] listTableTypes() throws Exception {
        String sql = SynapseDatabaseMetaData.DATABASES_QUERY;
        SqlTemplate template = SqlTemplate.of(sql);
        ParameterList parameters = new ParameterList();
        parameters.add(new Parameter("@Name", null));
        sql = QueryBinder.bind(template, parameters);
        QueryExecutor executor = new QueryExecutor(this.session, this.config, sql);
        BaseTokenReader reader = null;
        ArrayList<String> catalogs = new ArrayList<String>();
        reader = executor.execute();
        while (reader.readNext()) {
            // Position 0 is the name column, the first in the SELECT.
            String catalog_name = (String)reader.getValue(0);
            catalogs.add(catalog_name);
        }
        reader.close();
        return CatalogRow.fromNames(catalogs.toArray(new String[0]));
    }

    /**
     * Each descriptor's ordinal is its array index. An unsupported type in any spec throws, and no
     * array is returned.
     */
    static ColumnInfo[] toColumnDescriptors(TypeMapper mapper, ColumnSpec[] columns) throws Exception {
        int count = columns.length;
        ColumnInfo[] descs = new ColumnInfo[count];
        for (int i = 0; i < count; ++i) {
            descs[i] = SynapseDatabaseMetaData.toColumnDescriptor(mapper, i, columns[i]);
        }
        return descs;
    }

    /**
     * Maps one spec to a ColumnInfo: the raw type code picks a JDBC type and may override length,
     * precision and scale before mapper.map gives the final type fields.
     */
    private static ColumnInfo toColumnDescriptor(TypeMapper mapper, int ordinal, ColumnSpec column) throws Exception {
        int jdbcType = -99;
        RawType rt = column.type;
        String schemaName = null;
        String owner = "";
        String tableName = "";
        String columnName = column.name;
        // Names are taken from the front: three or more parts give schema, owner and table from
        // the first three, two give owner and table, and one gives the table. With no parts, owner
        // and table stay empty and schemaName stays null.
        if (column.parts != null) {
            if (column.parts.length >= 3) {
                schemaName = column.parts[0];
                owner = column.parts[1];
                tableName = column.parts[2];
            } else if (column.parts.length >= 2) {
                owner = column.parts[0];
                tableName = column.parts[1];
            } else if (column.parts.length >= 1) {
                tableName = column.parts[0];
            }
        }
        // length starts as the raw size, and each case may keep it, set it to -1 or set a fixed
        // value. signed stays false unless a case sets it.
        int size = (int)rt.size;
        int precision = rt.precision;
        int scale = rt.scale;
        int length = size;
        boolean signed = false;
        // Two groups of codes throw with a fixed message key, and any code without a case throws
        // with the code itself as the key.
        switch (rt.code) {
            case 31: {
                throw new Exception(ErrorMessages.get("NULLTYPE"));
            }
            case 34: {
                jdbcType = -4;
                break;
            }
            case 35: 
            case 39: 
            case 47: 
            case 99: 
            case 167: 
            case 175: 
            case 231: 
            case 239: {
                jdbcType = 12;
                break;
            }
            case 36: {
                jdbcType = 66647;
                length = 16;
                break;
            }
            case 37: 
            case 98: 
            case 165: {
                jdbcType = -3;
                break;
            }
            case 38: {
                // The size picks the integer width; a size other than 4, 2, 1 or 8 leaves jdbcType
                // at -99.
                if (size == 4) {
                    jdbcType = 4;
                } else if (size == 2) {
                    jdbcType = 5;
                } else if (size == 1) {
                    jdbcType = -6;
                } else if (size == 8) {
                    jdbcType = -5;
                }
                length = -1;
                precision = -1;
                signed = true;
                break;
            }
            case 40: {
                jdbcType = 91;
                break;
            }
            case 41: {
                jdbcType = 92;
                break;
            }
            case 42: 
            case 43: {
                jdbcType = 93;
                break;
            }
            case 45: 
            case 173: {
                jdbcType = -2;
                break;
            }
            case 48: {
                jdbcType = -6;
                length = -1;
                precision = -1;
                signed = true;
                break;
            }
            case 50: 
            case 104: {
                jdbcType = 16;
                length = -1;
                precision = -1;
                break;
            }
            case 52: {
                jdbcType = 5;
                length = -1;
                precision = -1;
                signed = true;
                break;
            }
            case 55: 
            case 63: {
                throw new Exception(ErrorMessages.get("DECIMALTYPE"));
            }
            case 56: {
                jdbcType = 4;
                length = -1;
                precision = -1;
                signed = true;
                break;
            }
            case 58: {
                jdbcType = 93;
                scale = 0;
                length = -1;
                break;
            }
            case 59: {
                jdbcType = 6;
                length = -1;
                precision = -1;
                signed = true;
                break;
            }
            case 60: {
                jdbcType = 3;
                length = -1;
                precision = 19;
                scale = 4;
                signed = true;
                break;
            }
            case 61: {
                jdbcType = 93;
                length = -1;
                scale = 3;
                break;
            }
            case 62: {
                jdbcType = 8;
                length = -1;
                precision = -1;
                signed = true;
                break;
            }
            case 106: 
            case 108: {
                jdbcType = 3;
                signed = true;
                break;
            }
            case 109: {
                // Size 4 and size 8 pick the two floating types; any other size leaves -99.
                if (size == 4) {
                    jdbcType = 6;
                } else if (size == 8) {
                    jdbcType = 8;
                }
                length = -1;
                precision = -1;
                signed = true;
                break;
            }
            case 110: {
                jdbcType = 3;
                // Size 4 gives precision 10 and size 8 gives 19, both with scale 4; any other size
                // keeps the raw length, precision and scale.
                if (size == 4) {
                    length = -1;
                    precision = 10;
                    scale = 4;
                } else if (size == 8) {
                    length = -1;
                    precision = 19;
                    scale = 4;
                }
                signed = true;
                break;
            }
            case 111: {
                jdbcType = 93;
                // Size 4 gives scale 0; any other size gives scale 3.
                if (size == 4) {
                    scale = 0;
                    break;
                }
                scale = 3;
                break;
            }
            case 122: {
                jdbcType = 3;
                length = -1;
                precision = 10;
                scale = 4;
                signed = true;
                break;
            }
            case 127: {
                jdbcType = -5;
                length = -1;
                precision = -1;
                signed = true;
                break;
            }
            case 240: {
                jdbcType = -3;
                // The length is the raw size again, undoing nothing, since length already started
                // as size.
                length = (int)rt.size;
                break;
            }
            case 241: {
                jdbcType = 12;
                // The length is set to the largest int, not taken from the spec.
                length = Integer.MAX_VALUE;
                break;
            }
            default: {
                // The code's decimal text is the message key; for example code 200 looks up "200".
                throw new Exception(ErrorMessages.get(rt.code + ""));
            }
        }
        boolean autoInc = false;
        boolean caseSensitive = false;
        boolean searchable = false;
        // Bit 1 sets nullable, bit 8 clears readOnly and bit 0x10 sets writable; for example flags
        // 9 give nullable true, readOnly false and writable false.
        boolean nullable = (1 & column.flags) > 0;
        boolean readOnly = (8 & column.flags) <= 0;
        boolean writable = (0x10 & column.flags) > 0;
        boolean currency = false;
        ArrayList<String> tags = new ArrayList<String>();
        tags.add("IsUnsigned");
        // IsUnsigned is the inverse of signed, so only cases that set signed report false.
        tags.add(signed ? "false" : "true");
        String comment = "";
        String caption = null;
        SqlTypeInfo typeInfo = mapper.map(jdbcType, length, precision, scale);
        // The table name and the column name are each passed twice, and the type fields come from
        // mapper.map.
        ColumnInfo desc = new ColumnInfo(ordinal, schemaName, owner, tableName, tableName, columnName, columnName, typeInfo.dataType, 0, typeInfo.typeName, typeInfo.columnSize, typeInfo.decimalDigits, autoInc, caseSensitive, searchable, nullable, readOnly, writable, currency, comment, caption, tags);
        return desc;
    }

    /**
     * Blanks the size fields that do not apply to a type before handing off to dbMetadata.map.
     * Types without a case pass all three values through unchanged.
     */
    private SqlTypeInfo mapDataType(int dataType, int length, int precision, int scale) throws Exception {
        switch (dataType) {
            case 91: {
                // For this type all three sizes become -1.
                length = precision = scale = -1;
                break;
            }
            case 92: {
                length = -1;
                precision = -1;
                break;
            }
            case 12: {
                // For this type the precision is used as the length; for example a precision of 50
                // gives a length of 50.
                length = precision;
                break;
            }
            case 3: {
                length = -1;
                break;
            }
            case 2: {
                length = -1;
                break;
            }
            case 93: {
                // Last case of the switch, so falling out of it needs no break.
                length = -1;
                precision = -1;
            }
        }
        return this.dbMetadata.map(dataType, length, precision, scale);
    }

    private String bracketName(String name) throws Exception {
        return "[" + StringUtils.wrap(name, "[", "]") + "]";
    }

    /**
     * Single quotes in the property name are doubled before it goes inside the quoted '{0}'
     * literal; for example a'b becomes a''b. Values are read by position as schema, table, column
     * and comment, in the SELECT order.
     */
    private ArrayList<ColumnComment> readColumnComments(String propertyName) throws Exception {
        String sql = Texts.format(SynapseDatabaseMetaData.COLUMN_COMMENTS_QUERY, propertyName.replace("'", "''"));
        BaseTokenReader reader = new QueryExecutor(this.session, this.config, sql).execute();
        ArrayList<ColumnComment> list = new ArrayList<ColumnComment>();
        while (reader.readNext()) {
            String schemaName = (String)reader.getValue(0);
            String tableName = (String)reader.getValue(1);
            String columnName = (String)reader.getValue(2);
            String comment = (String)reader.getValue(3);
            ColumnComment cc = new ColumnComment(schemaName, tableName, columnName, comment);
            list.add(cc);
        }
        reader.close();
        return list;
    }

    /**
     * Same pattern as the column comments, but the query keeps only properties with minor_id 0, so
     * only table-level properties are read.
     */
    private ArrayList<TableComment> readTableComments(String propertyName) throws Exception {
        String sql = Texts.format(SynapseDatabaseMetaData.TABLE_COMMENTS_QUERY, propertyName.replace("'", "''"));
        BaseTokenReader reader = new QueryExecutor(this.session, this.config, sql).execute();
        ArrayList<TableComment> list = new ArrayList<TableComment>();
        while (reader.readNext()) {
            String schemaName = (String)reader.getValue(0);
            String tableName = (String)reader.getValue(1);
            String comment = (String)reader.getValue(2);
            TableComment tc = new TableComment(schemaName, tableName, comment);
            list.add(tc);
        }
        reader.close();
        return list;
    }

    static {
        // Each filter has the form (col = @p OR @p IS NULL), so binding a null parameter removes
        // that filter and binding a value requires an exact match.
        DATABASES_QUERY = "SELECT \n    name, database_id, create_date\nFROM\n    master.sys.databases\nWHERE\n    (name = @Name OR (@Name IS NULL))";
        SCHEMAS_QUERY = "SELECT \n    CATALOG_NAME, SCHEMA_NAME\nFROM\n    INFORMATION_SCHEMA.SCHEMATA\nWHERE\n    (CATALOG_NAME = @Catalog\n        OR (@Catalog IS NULL))\n        AND (SCHEMA_NAME = @Owner\n        OR (@Owner IS NULL))";
        COLUMNS_QUERY = "SELECT TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, DATA_TYPE\nFROM INFORMATION_SCHEMA.COLUMNS\nWHERE ((TABLE_NAME = @table_name) OR (@table_name IS NULL))\nAND ((TABLE_SCHEMA = @table_owner) OR (@table_owner IS NULL))\nAND ((TABLE_CATALOG = @table_qualifier) OR (@table_qualifier IS NULL))\nAND ((COLUMN_NAME = @column_name) OR (@column_name IS NULL))";
        ROUTINES_QUERY = "SELECT \n    SPECIFIC_CATALOG,\n    SPECIFIC_SCHEMA,\n    SPECIFIC_NAME,\n    ROUTINE_CATALOG,\n    ROUTINE_SCHEMA,\n    ROUTINE_NAME,\n    ROUTINE_TYPE,\n    CREATED,\n    LAST_ALTERED\nFROM\n    INFORMATION_SCHEMA.ROUTINES\nWHERE\n    (SPECIFIC_CATALOG = @Catalog\n        OR (@Catalog IS NULL))\n        AND (SPECIFIC_SCHEMA = @Owner\n        OR (@Owner IS NULL))\n        AND (SPECIFIC_NAME = @Name OR (@Name IS NULL))\n        AND (ROUTINE_TYPE = @Type OR (@Type IS NULL))\nORDER BY SPECIFIC_CATALOG , SPECIFIC_SCHEMA , SPECIFIC_NAME";
        PARAMETERS_QUERY = "SELECT \n    SPECIFIC_CATALOG,\n    SPECIFIC_SCHEMA,\n    SPECIFIC_NAME,\n    ORDINAL_POSITION,\n    PARAMETER_MODE,\n    IS_RESULT,\n    AS_LOCATOR,\n    PARAMETER_NAME,\n    CASE\n        WHEN DATA_TYPE IS NULL THEN USER_DEFINED_TYPE_NAME\n        ELSE DATA_TYPE\n    END AS DATA_TYPE,\n    USER_DEFINED_TYPE_NAME,\n    CHARACTER_MAXIMUM_LENGTH,\n    CHARACTER_OCTET_LENGTH,\n    COLLATION_CATALOG,\n    COLLATION_SCHEMA,\n    COLLATION_NAME,\n    CHARACTER_SET_CATALOG,\n    CHARACTER_SET_SCHEMA,\n    CHARACTER_SET_NAME,\n    NUMERIC_PRECISION,\n    NUMERIC_PRECISION_RADIX,\n    NUMERIC_SCALE,\n    DATETIME_PRECISION,\n    INTERVAL_TYPE,\n    INTERVAL_PRECISION\nFROM\n    INFORMATION_SCHEMA.PARAMETERS\nWHERE\n    (SPECIFIC_CATALOG = @Catalog\n        OR (@Catalog IS NULL))\n        AND (SPECIFIC_SCHEMA = @Owner\n        OR (@Owner IS NULL))\n        AND (SPECIFIC_NAME = @Name OR (@Name IS NULL))\n        AND (PARAMETER_NAME = @Parameter\n        OR (@Parameter IS NULL))\nORDER BY SPECIFIC_CATALOG , SPECIFIC_SCHEMA , SPECIFIC_NAME , PARAMETER_NAME";
        IDENTITY_COLUMNS_QUERY = "SELECT \n    TABLE_CATALOG, TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME\nFROM\n    INFORMATION_SCHEMA.COLUMNS\nWHERE\n    (TABLE_CATALOG = @table_qualifier\n        OR (@table_qualifier IS NULL))\n        AND (TABLE_SCHEMA = @table_owner\n        OR (@table_owner IS NULL))\n        AND (TABLE_NAME = @table_name OR (@table_name IS NULL))\n        AND COLUMNPROPERTY(OBJECT_ID(QUOTENAME(TABLE_CATALOG) + '.' + QUOTENAME(TABLE_SCHEMA) + '.' + QUOTENAME(TABLE_NAME)),\n            COLUMN_NAME,\n            'IsIdentity') = 1\nORDER BY TABLE_NAME";
        COLUMN_COMMENTS_QUERY = "SELECT\n        SCHEMA_NAME(o.schema_id) AS SchemaName       ,\n        o.name                   AS TableName,\n        c.name                   AS ColumnName,\n        e.value                  AS ColumnDescription\nFROM\n        sys.extended_properties e\nINNER JOIN\n        sys.all_columns c\nON\n        e.major_id = c.object_id\nAND     e.minor_id = c.column_id\nINNER JOIN\n        sys.objects o\nON\n        c.object_id = o.object_id\nWHERE e.name = '{0}'\nORDER BY SchemaName, TableName";
        TABLE_COMMENTS_QUERY = "SELECT\n        SCHEMA_NAME(o.schema_id) AS SchemaName,\n\t\to.name                   AS TableName,\n        e.value                  AS TableDescription\n\nFROM\n        sys.extended_properties e\nINNER JOIN\n        sys.objects o\nON\n        e.major_id = o.object_id WHERE e.minor_id = 0 AND e.name = '{0}'";
    }
}
