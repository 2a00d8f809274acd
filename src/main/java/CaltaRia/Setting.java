/*
 * Describes one connection property by its name, type and default, and checks a candidate value
 * against that type.
 */
package CaltaRia;

/**
 * One connection property of the property table: its name, type and default.
 */
class Setting
{
    public final String name;
    /** String, int or boolean */
    public final String type;
    public final String defaultValue;

    public Setting(String name, String type, String defaultValue)
    {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    /**
     * Checks a value against the type: an int must parse, a boolean must be true or false in any
     * case.
     * @throws IllegalArgumentException naming the property, for a value of the wrong type.
     */
    public void check(String value)
    {
        boolean valid = true;
        // Only the int and boolean types are checked; any other type, string included, accepts
        // every value. Spaces are trimmed first, so " 42 " passes as an int while "4.2" does not.
        if ("int".equals(type))
        {
            try
            {
                // A null value throws NullPointerException here, which is not the exception caught
                // below.
                Integer.parseInt(value.trim());
            }
            catch (NumberFormatException e)
            {
                valid = false;
            }
        }
        else if ("boolean".equals(type))
        {
            valid = "true".equalsIgnoreCase(value.trim()) || "false".equalsIgnoreCase(value.trim());
        }
        if (!valid)
            throw new IllegalArgumentException("The value [" + value + "] of the property " + name + " is not of type " + type + ".");
    }
}
