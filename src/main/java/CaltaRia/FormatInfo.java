package CaltaRia;

import java.util.Hashtable;

/**
 * The java.sql.Types of a table's columns, by name in any case.
 */
class FormatInfo
{
    private final Hashtable<String, Integer> types = new Hashtable<String, Integer>();

    public void setType(String column, int type)
    {
        types.put(column.toLowerCase(), type);
    }

    public int size()
    {
        return types.size();
    }

    public boolean hasType(String column)
    {
        return column != null && types.containsKey(column.toLowerCase());
    }

    public int getType(String column)
    {
        return types.get(column.toLowerCase());
    }
}
