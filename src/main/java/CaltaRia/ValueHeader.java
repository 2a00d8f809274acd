/*
 * Adds no behavior; the name and label go straight to NameEntry.
 */
package CaltaRia;

/**
 * The name and label of a value.
 */
class ValueHeader extends NameEntry
{
    public ValueHeader(String name, String label)
    {
        super(name, label);
    }
}
