/*
 * An implementation answers a name test, says whether it is a pattern, and gives a value type.
 */
package CaltaRia;

/**
 * Matches column names.
 */
interface NamePattern
{
    boolean matches(String name);

    boolean isPattern();

    ValueType getValueType();
}
