/*
 * Holds a server message's number, state and text.
 */
package CaltaRia;

/**
 * The number, state and text of a server message.
 */
class Empty
{
    public final int number;
    public final int state;
    public final String message;

    public Empty(int number, int state, String message)
    {
        this.number = number;
        this.state = state;
        this.message = message;
    }
}
