/*
 * Holds the output stream handed to the constructor and returns it unchanged; the class never
 * opens, writes to or closes it.
 */
package CaltaRia;

import java.io.OutputStream;

/**
 * Where a host wants the response of a run written (ScriptSession.setWriter).
 */
public class UserRequest
{
	private OutputStream output;

	public UserRequest(OutputStream output)
	{
		this.output = output;
	}

	public OutputStream getOutputStream() { return output; }
}
