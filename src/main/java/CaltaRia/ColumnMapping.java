/*
 * Pairs the index of a source column with the target column definition it fills.
 */
package CaltaRia;

import java.util.Vector;

/**
 * Which source column goes into which target column.
 */
class ColumnMapping
{
    public final int source;
    public final ColumnDefinition target;

    public ColumnMapping(int source, ColumnDefinition target)
    {
        this.source = source;
        this.target = target;
    }

    /**
     * Source column i goes into target column structure[pos[i]]; -1 leaves it out.
     */
    public static ColumnMapping[] create(ColumnDefinition[] structure, Integer[] pos)
    {
        Vector<ColumnMapping> mappings = new Vector<ColumnMapping>();
        for (int i = 0; i < pos.length; i++)
        {
            // For pos {2, -1, 0} this gives two mappings, source 0 to structure[2] and source 2 to
            // structure[0]; entries must be non-null and within structure.
            if (pos[i].intValue() != -1)
                mappings.add(new ColumnMapping(i, structure[pos[i].intValue()]));
        }
        return mappings.toArray(new ColumnMapping[mappings.size()]);
    }
}
