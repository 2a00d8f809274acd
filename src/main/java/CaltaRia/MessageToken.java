/*
 * Immutable record of one message token: its type is passed to Base, and it keeps its class code
 * and payload.
 */
package CaltaRia;

/**
 * A server message: INFO (171), or ERROR (170) through ErrorToken. The code is the message's
 * severity class.
 */
class MessageToken extends Base
{
    public final int code;
    public final Empty value;

    public MessageToken(int tokenType, int code, Empty value)
    {
        super(tokenType);
        this.code = code;
        this.value = value;
    }
}
