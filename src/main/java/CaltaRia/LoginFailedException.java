/*
 * Wraps a refused login as an SQLException with SQL state 28000 and the server's message number as
 * vendor code.
 */
package CaltaRia;

import java.sql.SQLException;

/**
 * The server refused a login, with its message number, state and text.
 */
class LoginFailedException extends SQLException
{
    public LoginFailedException(int number, int state, String message)
    {
        super(message + " (state " + state + ")", "28000", number);
    }
}
