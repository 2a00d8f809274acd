package CaltaRia;

/**
 * A table of the database: its name and schema.
 */
class TableInfo
{
    public String name;
    public String schema;

    public String getSchema()
    {
        return schema;
    }
}
