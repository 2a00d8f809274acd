/*
 * getName(i) is get(i) and throws IndexOutOfBoundsException outside the list.
 */
package CaltaRia;

import java.util.ArrayList;

/**
 * Names in order.
 */
class NameList extends ArrayList<String>
{
    public String getName(int index)
    {
        return get(index);
    }
}
