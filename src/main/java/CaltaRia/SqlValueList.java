/*
 * Holds an ordered list of values, also stored as the wrapped value, and compares two sequences
 * element by element.
 */
package CaltaRia;

import java.util.Iterator;
import java.util.List;

/**
 * A list of values: the right side of IN, or a row.
 */
class SqlValueList extends SqlValue implements ValueSequence
{
    private final List<SqlValue> values;

    public SqlValueList(List<SqlValue> values)
    {
        super(values);
        this.values = values;
    }

    public Iterator<SqlValue> iterator()
    {
        return values.iterator();
    }

    /** 0 when both hold equal values in the same order, else the first difference */
    public int compareSequence(ValueSequence other)
    {
        Iterator<SqlValue> mine = iterator(), theirs = other.iterator();
        while (mine.hasNext() && theirs.hasNext())
        {
            // Each pair goes through compareWith, so nulls, numbers, dates and text follow its
            // rules.
            int order = mine.next().compareWith(theirs.next());
            if (order != 0)
                return order;
        }
        // When one side runs out first it sorts first: (1, 2) against (1, 2, 3) gives -1.
        return mine.hasNext() ? 1 : theirs.hasNext() ? -1 : 0;
    }
}
