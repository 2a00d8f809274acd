/*
 * Subclasses override filterTable or filterEntry. rewrite applies filterTable to a
 * SchemaRewriter's table and stores the result back.
 */
package CaltaRia;

/**
 * Changes the tables that metadata listings report, and the cached schemas that name them. The
 * base leaves them as they are.
 */
abstract class MetadataFilter
{
    /**
     * Defaults to TABLE, the only kind MetadataKind declares.
     */
    protected MetadataKind kind = MetadataKind.TABLE;

    protected TableRef filterTable(TableRef table) throws Exception
    {
        return table;
    }

    protected MetadataEntry filterEntry(MetadataEntry entry) throws Exception
    {
        return entry;
    }

    /**
     * Filters the table of the schema the rewriter holds, and reports whether it changed.
     */
    protected boolean rewrite(SchemaRewriter rewriter) throws Exception
    {
        TableRef table = rewriter.getTable();
        TableRef filtered = filterTable(table);
        rewriter.setTable(filtered);
        // Compares by identity, so a change is reported only when a different object comes back,
        // even an equal one.
        return filtered != table;
    }
}
