/*
 * Wraps the given bytes as they are, keeping the same array without parsing it.
 */
package CaltaRia;

/**
 * One item of a TableHeader, kept as read.
 */
class TableItem
{
    public byte[] data;

    public static TableItem parse(byte[] data)
    {
        TableItem item = new TableItem();
        item.data = data;
        return item;
    }
}
