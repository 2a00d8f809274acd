package CaltaRia;

/**
 * The name and label of a value.
 */
class ValueHeader
{
    private final String name;
    private final String label;

    public ValueHeader(String name, String label)
    {
        this.name = name;
        this.label = label;
    }

    public String getName()
    {
        return name;
    }

    public String getLabel()
    {
        return label;
    }
}
