/*
 * Describes one result column by its name, type and flags, plus the start and end offsets that
 * locate the current row's value.
 */
package CaltaRia;

/**
 * One column of a COLMETADATA token. start and end give where the current row's value lies in the
 * array the row parser stored for it.
 */
class ColumnSpec
{
    public String name;
    /** The table name parts of text and image columns, else null */
    public String[] parts;
    /** Bit 0x1 nullable, 0x0C updatability, 0x10 identity */
    public int flags;
    public RawType type;
    public int start;
    public int end;
}
