/*
 * Pairs a name with its display label. clone builds a new NameEntry through the constructor, then
 * calls copyFrom, which sets the same two fields again.
 */
package CaltaRia;

/**
 * A name and the text it is shown with.
 */
class NameEntry implements Cloneable
{
    private String name;
    private String label;

    public NameEntry(String name, String label)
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
    public Object clone()
    {
        NameEntry clone = new NameEntry(name, label);
        clone.copyFrom(this);
        return clone;
    }

    protected void copyFrom(NameEntry other)
    {
        name = other.name;
        label = other.label;
    }
}
