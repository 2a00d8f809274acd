/*
 * Adds nothing to ColumnExpression; the name goes to its constructor unchanged.
 */
package CaltaRia;

/**
 * A column referred to by its name in the result, such as a select alias.
 */
class NamedColumn extends ColumnExpression
{
    public NamedColumn(String name)
    {
        super(name);
    }
}
