package CaltaRia;

/**
 * Base of named plan nodes.
 */
abstract class AbstractNode implements Cloneable
{
    private String name;
    private String label;

    protected AbstractNode(String name, String label)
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

    @Override
    public abstract Object clone();

    protected void copyFrom(AbstractNode other)
    {
        name = other.name;
        label = other.label;
    }
}
