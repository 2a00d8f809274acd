/*
 * Holds one immutable row of index or statistics information, with every field set once by the
 * constructor and read directly.
 */
package CaltaRia;

/**
 * A column of a table's index, or a table statistic, as sp_statistics lists it.
 */
class IndexRow
{
    public final String catalog, schema, table, indexName, columnName;
    /**
     * unique and clustered are kept apart from type, so a caller can read them without decoding
     * the type value.
     */
    public final boolean unique;
    public final boolean clustered;
    /** The java.sql.DatabaseMetaData index type (tableIndexStatistic, tableIndexClustered …) */
    public final int type;
    /** A for ascending, D for descending, null when not sorted */
    public final String sortOrder;
    /** The column's position in the index, from 0 */
    public final int position;
    public final Object extra;

    /**
     * Arguments go straight into the final fields in the order they are declared, with no checks;
     * nulls are stored as given.
     */
    IndexRow(String catalog, String schema, String table, String indexName, String columnName, boolean unique, boolean clustered, int type, String sortOrder, int position, Object extra)
    {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.indexName = indexName;
        this.columnName = columnName;
        this.unique = unique;
        this.clustered = clustered;
        this.type = type;
        this.sortOrder = sortOrder;
        this.position = position;
        this.extra = extra;
    }
}
