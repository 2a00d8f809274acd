/*
 * Holds column metadata and a Vector of row arrays set by withColumns. build then wraps them in a
 * forward-only RowSource that reads the rows by a cursor, with no copy of the data.
 */
package CaltaRia;

import java.util.Vector;

/**
 * Builds a RowSource over rows held in memory.
 */
class SourceBuilder
{
    private ColumnMetadata[] columns;
    private Vector rows;

    public SourceBuilder(SessionContext session, Object options)
    {
    }

    /** Each row an Object[] of the columns' values; a null row has a null in every column */
    public SourceBuilder withColumns(ColumnMetadata[] columns, Vector rows)
    {
        this.columns = columns;
        this.rows = rows;
        return this;
    }

    public RowSource build()
    {
        // The references are taken at build time: a later withColumns call does not reach an
        // already built source, but changes made to the same Vector do.
        final ColumnMetadata[] fields = columns;
        final Vector list = rows;
        return new RowSource()
        {
            // Starts before the first row, so next must be called once before the first getValue.
            private int index = -1;

            public ColumnMetadata[] getFields()
            {
                return fields;
            }

            public boolean next()
            {
                return ++index < list.size();
            }

            public Object getValue(int i)
            {
                // Before the first next, or after next returned false, index lies outside the
                // Vector and get throws.
                Object[] row = (Object[]) list.get(index);
                return row == null ? null : row[i];
            }
        };
    }
}
