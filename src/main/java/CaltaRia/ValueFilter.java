/*
 * Two public fields with no checks: the name of the column and the value its rows are filtered on.
 */
package CaltaRia;

/**
 * A column value a table's rows are filtered on before they are read.
 */
class ValueFilter
{
    public String column;
    public Object value;
}
