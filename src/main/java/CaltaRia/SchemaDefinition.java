/*
 * Holds the table of a cached schema; clone makes a new definition pointing at the same TableRef.
 */
package CaltaRia;

/**
 * The schema of a table in the metadata cache.
 */
class SchemaDefinition implements Cloneable
{
    TableRef table;

    SchemaDefinition(TableRef table)
    {
        this.table = table;
    }

    @Override
    public Object clone()
    {
        return new SchemaDefinition(table);
    }
}
