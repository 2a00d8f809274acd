/*
 * The seven literal types; any() always returns ANY.
 */
package CaltaRia;

/**
 * The type of a literal value.
 */
enum ValueType
{
    STRING,
    NSTRING,
    NUMBER,
    BOOLEAN,
    DATETIME,
    NULL,
    ANY;

    public static ValueType any()
    {
        return ANY;
    }
}
