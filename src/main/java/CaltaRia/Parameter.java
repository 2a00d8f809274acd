/*
 * Holds an immutable name, value, direction and java.sql.Types code, and only the date format can
 * be set later. The shorter constructors default the direction to IN, and the one- and
 * two-argument forms default the type to Types.OTHER.
 */
package CaltaRia;

/**
 * A named parameter of a command: its value, direction and SQL type, and the format that date
 * strings given as its value are read with. In a statement's syntax tree it stands as its name.
 */
class Parameter extends Expression
{
    /** The directions */
    public static final int IN = 1, OUT = 2, IN_OUT = 3;

    private final String name;
    private final Object value;
    /**
     * One of IN, OUT or IN_OUT. IN_OUT is 3, which is the bits of IN and OUT combined.
     */
    private final int direction;
    private final int type;
    /**
     * Null unless setDateFormat has been called.
     */
    private String dateFormat;

    public Parameter(String name)
    {
        this(name, null);
    }

    public Parameter(String name, Object value)
    {
        this(name, value, IN, java.sql.Types.OTHER);
    }

    /** A parameter of that java.sql.Types code and type name, with no value yet */
    public Parameter(String name, int type, String typeName)
    {
        this(name, null, IN, type);
    }

    public Parameter(String name, Object value, int direction, int type)
    {
        this.name = name;
        this.value = value;
        this.direction = direction;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }

    public int getDirection()
    {
        return direction;
    }

    public int getType()
    {
        return type;
    }

    /** The name of its SQL type */
    public String getDataType()
    {
        // JDBCType.valueOf throws IllegalArgumentException for a code that has no JDBCType, so a
        // type outside java.sql.Types makes this call fail.
        return java.sql.JDBCType.valueOf(type).getName();
    }

    public String getDateFormat()
    {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat)
    {
        this.dateFormat = dateFormat;
    }
}
