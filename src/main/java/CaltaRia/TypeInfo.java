/*
 * Holds a type name and its integer parameters exactly as they were handed in; TypeUtils.parseType
 * builds it, with -1 standing for MAX.
 */
package CaltaRia;

/**
 * A type name as written, with its parameters: VARCHAR(30) has 30, DECIMAL(10,2) has 10 and 2.
 */
class TypeInfo
{
    private final String name;
    private final int[] params;

    public TypeInfo(String name, int[] params)
    {
        this.name = name;
        this.params = params;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The stored array itself is returned, since the constructor keeps no copy, so a caller that
     * writes into it changes this TypeInfo too.
     */
    public int[] getParams()
    {
        return params;
    }

    /** The family of a type, as a ResultMeta names it. */
    enum Category
    {
    }
}
