/*
 * An immutable token holding the returned name and value, fixed to type 172.
 */
package CaltaRia;

/**
 * RETURNVALUE (172): the value of an output parameter or of a user-defined function.
 */
class ReturnValueToken extends Base
{
    public final String name;
    public final Object value;

    public ReturnValueToken(String name, Object value)
    {
        super(172);
        this.name = name;
        this.value = value;
    }
}
