package CaltaRia;

/**
 * The table a query reads, by name.
 */
class TableSource
{
    private final String name;

    public TableSource(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
