/*
 * Holds the name of one table of the source that a condition is built for.
 */
package CaltaRia;

/**
 * A table of the source a condition is built for, by name.
 */
class DerivedTable
{
    private final String name;

    public DerivedTable(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
