/*
 * Token 170 carrying a message that the server raised as an error.
 */
package CaltaRia;

/**
 * ERROR (170): a message the server raised as an error.
 */
class ErrorToken extends MessageToken
{
    public ErrorToken(int code, Empty value)
    {
        super(170, code, value);
    }
}
