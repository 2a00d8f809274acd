/*
 * Holds only the type; BatchResult tells tokens apart by their subclass and by this byte.
 */
package CaltaRia;

/**
 * A token of a TDS response. Tokens whose body nobody reads are kept as a plain Base of their type.
 */
class Base
{
    /** The token type byte that starts the token in the stream */
    public final int tokenType;

    public Base(int tokenType)
    {
        this.tokenType = tokenType;
    }
}
