/*
 * A mutable pair of a name and any value, with public fields and no checks.
 */
package CaltaRia;

/**
 * A name and its value.
 */
class KeyValue
{
    public String key;
    public Object value;
}
