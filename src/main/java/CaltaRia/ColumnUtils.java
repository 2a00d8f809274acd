/*
 * Turns a column's enum entries into a flat list that alternates name and value, two items per
 * entry.
 */
package CaltaRia;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers over column descriptions.
 */
final class ColumnUtils
{
  /**
   * The column's enum values as a name, value list: an entry "name=value" gives both, an entry
   * without "=" is its own value.
   */
  public static List<String> toKeyValueList(ColumnMetadata column)
  {
    List<String> list = new ArrayList<String>();
    if (column.enumList == null)
      return list;
    for (String entry : column.enumList)
    {
      // Only the first '=' splits: "a=1" adds "a", "1"; "a=b=c" adds "a", "b=c"; and "x" adds "x",
      // "x".
      int eq = entry.indexOf('=');
      list.add(eq < 0 ? entry : entry.substring(0, eq));
      list.add(eq < 0 ? entry : entry.substring(eq + 1));
    }
    return list;
  }
}
