/*
 * Token 255 marking the end of one statement inside a stored procedure.
 */
package CaltaRia;

/**
 * DONEINPROC (255): the end of one statement inside a stored procedure.
 */
class DoneInProcToken extends DoneToken
{
    public DoneInProcToken(int status, int command, long count)
    {
        super(255, status, command, count);
    }
}
