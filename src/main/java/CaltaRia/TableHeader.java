/*
 * Holds a table header's fields and fills them from a ByteInput in a fixed order. The order is
 * type, item count, a length-prefixed name table, that many length-prefixed items, then the
 * trailing integer fields and a length-prefixed attribute block. The extra field is read only when
 * the format is not 1, and the checksum only when type leaves room for it.
 */
package CaltaRia;

class TableHeader
{
    public int type;
    public int itemCount;
    public int extra;
    public int reserved1;
    public int size;
    public int checksum;
    public int mode;
    public NameTable nameTable;
    public NodeList items;
    public AttributeBlock attributes;

    public TableHeader()
    {
        type = 0;
        itemCount = 0;
        extra = 0;
        reserved1 = 0;
        size = 0;
        checksum = 0;
        mode = 0;
        nameTable = new NameTable();
        items = new NodeList();
        attributes = new AttributeBlock();
    }

    public void read(int tableFormat, ByteInput input)
    {
        type = input.readInt();
        // start is taken after type has been read, so the bytes of type itself lie outside the
        // span measured against it.
        int start = input.position();
        itemCount = input.readShort();
        // Each nested block is prefixed by a short length, which is read just before its bytes.
        nameTable.load(input.readBytes(input.readShort()));
        for(int i = 0; i < itemCount; i++)
        {
            items.add(TableItem.parse(input.readBytes(input.readShort())));
        }

        if(tableFormat != 1)
            extra = input.readInt();
        reserved1 = input.readInt();
        size = input.readSize();
        mode = input.readShort();
        short attrLength = input.readShort();
        attributes.load(input.readBytes(attrLength), attrLength);
        int currentPos = input.position();
        // type is treated as a length counted from start. For example, type 40, start 4, currentPos
        // 40 gives readSize 4.
        int readSize = type - currentPos + start;
        // the checksum is only present when at least four bytes remain
        if(readSize >= 4)
            checksum = input.readInt();
    }
}
