/*
 * Base for named expressions. getQualifier gives null here, so a subclass that has a qualifier
 * must override it.
 */
package CaltaRia;

/**
 * A node with a name, optionally qualified, such as a column or a function call.
 */
abstract class NamedNode extends Expression
{
    protected String name;

    protected NamedNode(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public TableReference getQualifier()
    {
        return null;
    }
}
