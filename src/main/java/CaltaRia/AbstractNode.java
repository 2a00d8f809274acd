/*
 * Base of named plan nodes; it passes name and label to NameEntry, and each subclass must supply
 * its own clone.
 */
package CaltaRia;

/**
 * Base of named plan nodes.
 */
abstract class AbstractNode extends NameEntry
{
    protected AbstractNode(String name, String label)
    {
        super(name, label);
    }

    @Override
    public abstract Object clone();
}
