/*
 * Base of named schema-tree nodes: the stored name serves as the caption. createColumn builds a
 * VARCHAR column from the caption, schema and table name, which stay null unless a subclass
 * overrides their getters. attach only records the data source.
 */
package CaltaRia;

/**
 * A named node of a schema tree, under its parent, with the data source attached to it; it
 * describes itself as a column.
 */
abstract class SchemaElement implements SchemaNode
{
    private final String name;
    private FeedDataSource attached;

    protected SchemaElement(String name, SchemaNode parent)
    {
        this.name = name;
    }

    protected void attach(FeedDataSource dataSource)
    {
        this.attached = dataSource;
    }

    /** The title of the node's column: its name */
    public String getCaption()
    {
        return name;
    }

    /** The table and schema of the node's column; an element of no table has none */
    public String getTableName()
    {
        return null;
    }

    public String getSchemaName()
    {
        return null;
    }

    /** The column of the node, of its position among its parent's columns */
    protected ColumnMetadata createColumn(int index, int position)
    {
        // The column always has type VARCHAR; position becomes its ordinal, while table and schema
        // come from the overridable getters.
        return new ColumnMetadata(position, null, getSchemaName(), getTableName(), getCaption(), java.sql.Types.VARCHAR, 0, 0, 1, 1,
            false, false, false, false, false, false, false, null, null, null);
    }
}
