/*
 * Holds a DONE token's status bits, command and row count; subclasses reuse it with their own
 * token type.
 */
package CaltaRia;

/**
 * DONE (253): the end of one statement of a batch. Bit 0x1 of the status says more results follow,
 * bit 0x2 marks an error and bit 0x10 says the count is valid.
 */
class DoneToken extends Base
{
    public final int status;
    public final int command;
    public final long count;

    /**
     * Example: status 0x11 means more results follow and count is valid.
     */
    public DoneToken(int tokenType, int status, int command, long count)
    {
        super(tokenType);
        this.status = status;
        this.command = command;
        this.count = count;
    }
}
