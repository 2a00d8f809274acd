package CaltaRia;

/**
 * A list of values, as in IN (1, 2, 3).
 */
class ValueList extends Expression
{
    private final Expression[] values;

    public ValueList(Expression[] values)
    {
        this.values = values;
    }

    public Expression[] getValues()
    {
        return values;
    }

    @Override
    protected Object[] getChildren()
    {
        return values;
    }

    @Override
    public Object clone()
    {
        Expression[] copy = new Expression[values.length];
        for (int i = 0; i < values.length; i++)
            copy[i] = (Expression) values[i].clone();
        return new ValueList(copy);
    }
}
