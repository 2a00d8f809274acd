/*
 * Builds the metadata and row source for queries on the DUAL table. initialize binds the
 * statement, resolves the table source and loads its table map. Unless the platform marks the
 * table as special and the statement has no options, it also installs a filter built from the
 * statement. createSource projects every column of a source built from the DUAL columns and a
 * one-element list holding null. The column list is built once under a shared lock and reused by
 * every instance.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Query over the single-row DUAL table with one DUMMY column.
 */
public class DualTableQuery extends BaseQuery
{
    /**
     * Shared by all instances: created on first use and never rebuilt.
     */
    private static List<ColumnMetadata> cachedColumns;
    /**
     * Guards the first creation of cachedColumns.
     */
    protected static Object LOCK;
    protected TableSource source;
    
    @Override
    protected void initialize() throws Exception {
        super.initialize();
        this.bindStatement(this.statement);
        this.source = this.getTableSource();
        this.tables = this.loadTables("", "", this.source.getName(), null);
        if (!Platform.isSpecialTable(this.source.getName()) && this.statement.getOptions() != null) {
            this.setFilter(FilterFactory.create(this.statement, this));
        }
    }
    
    @Override
    protected RowSource createSource() throws Exception {
        final QueryOptions options = this.statement.getOptions();
        // Called with null catalog and schema; the cached columns are returned whatever names are
        // passed.
        final TableMetadata tableMetaData = this.buildDualColumns(null, null, "dual");
        final TableMetadata fromMetaData = new TableMetadata();
        for (final ColumnMetadata col : tableMetaData.getColumns()) {
            fromMetaData.addColumn(ColumnInfo.withOverrides(col.getSource(), col.getName(), col.getName(), col.getLabel(), col.getLabel(), col));
        }
        final Vector fromList = new Vector();
        fromList.add(null);
        final RowSource from = new SourceBuilder(this.session, null).withColumns(fromMetaData.getColumns(), fromList).build();
        final ExpressionFactory factory = new ExpressionFactory(this.session, null, null, new ColumnMetadata[0]);
        factory.setOption(ExpressionOption.SourceResolvesFunctions, "Disable");
        final ProjectionSource projection = new ProjectionSource(this.session, options, from);
        // The projection lists every field of the source, so the result has exactly the source's
        // columns.
        projection.setProjection(new Projection(from.getFields()));
        projection.setExpressionFactory(factory);
        projection.setDistinct(false);
        // Called last, after the projection, expression factory and distinct flag are set.
        projection.prepare();
        return projection;
    }
    
    /**
     * Returns an empty map unless the table name equals DUAL, ignoring case. A match is stored
     * under the lower-cased name, so "Dual" is keyed as "dual".
     */
    protected Hashtable<String, TableMetadata> loadTables(final String catalog, final String schema, final String table, final ArrayList<ValueFilter> valuesFilters) throws Exception {
        final Hashtable<String, TableMetadata> tables = new Hashtable<String, TableMetadata>();
        if (table.equalsIgnoreCase("DUAL")) {
            tables.put(table.toLowerCase(), this.buildDualColumns(catalog, schema, table.toLowerCase()));
        }
        return tables;
    }
    
    private TableMetadata buildDualColumns(final String databaseName, final String schemaName, final String tableName) throws ExecException {
        synchronized (DualTableQuery.LOCK) {
            // Only the first call's catalog, schema and table names are baked into the column;
            // later calls receive the same column objects whatever they pass.
            if (DualTableQuery.cachedColumns == null) {
                DualTableQuery.cachedColumns = new ArrayList<ColumnMetadata>();
                int col = 0;
                DualTableQuery.cachedColumns.add(ColumnFactory.createColumn(databaseName, schemaName, tableName, "DUMMY", "255", col++, "string", false, true, null, "", "", "", false, null, false));
            }
        }
        // toArray copies the list into a fresh array for each TableMetadata, but the column
        // objects themselves are shared.
        return new TableMetadata(DualTableQuery.cachedColumns.toArray(new ColumnMetadata[DualTableQuery.cachedColumns.size()]));
    }
    
    static {
        DualTableQuery.cachedColumns = null;
        DualTableQuery.LOCK = new Object();
    }
}
