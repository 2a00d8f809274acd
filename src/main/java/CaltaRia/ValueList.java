/*
 * Keeps the values both as the array passed in and as a Vector built from that array once, in the
 * constructor. getChildren exposes the array to tree walks, and clone deep-copies each value.
 */
package CaltaRia;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * A list of values, as in IN (1, 2, 3).
 */
class ValueList extends Expression
{
    private final Expression[] values;
    /** The values as a list; a list of another kind of item (BinaryValueList) reads its own from it */
    protected final List<Object> items;

    public ValueList()
    {
        this(new Expression[0]);
    }

    public ValueList(Expression[] values)
    {
        this.values = values;
        // The Vector holds its own copy of the array's references, so later writes to the array
        // through getValues do not show in items, nor the other way round.
        this.items = new Vector<Object>(Arrays.asList((Object[]) values));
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
        // Each value is cloned, so the copy shares no Expression with this list, and its items
        // list is rebuilt from the new array.
        Expression[] copy = new Expression[values.length];
        for (int i = 0; i < values.length; i++)
            copy[i] = (Expression) values[i].clone();
        return new ValueList(copy);
    }
}
