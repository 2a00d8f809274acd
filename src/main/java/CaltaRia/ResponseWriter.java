/*
 * Turns the rows a script returns into a markup text stream. onResponse builds one item element
 * per row, write encodes it onto the chosen output, writeError writes an error element, and end
 * flushes. The output is looked up on every write, so the request's stream wins whenever it is
 * present.
 */
package CaltaRia;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Writes the response of a run: the rows that reach the top of a script go to the output as
 * &lt;item&gt; elements, one child element per value; errors as an &lt;error&gt; element. With
 * capture on, the rows are also kept for ScriptSession.getPendingResults.
 */
public class ResponseWriter implements ResponseHandler
{
	private UserRequest request;
	private boolean capture = false;
	/**
	 * Null until capture is first enabled; turning capture off later keeps the list and what it
	 * holds.
	 */
	private Vector captured = null;

	public ResponseWriter(UserRequest request)
	{
		this.request = request;
	}

	public void enableCapture(boolean capture)
	{
		this.capture = capture;
		if (capture && captured == null) {
			captured = new Vector();
		}
	}

	/**
	 * Null if capture was never enabled.
	 */
	public Vector getCapturedResponses() { return captured; }

	private OutputStream out(ScriptContext context)
	{
		return request != null && request.getOutputStream() != null ? request.getOutputStream() : context.getOutput();
	}

	private void write(ScriptContext context, String text) throws ExecException
	{
		OutputStream out = out(context);
		// With no output at all, the text is dropped without error.
		if (out == null) {
			return;
		}
		// An IO failure becomes a FeedException with code rsb:write, keeping the cause.
		try {
			out.write(Tokenizer.encode(text));
		} catch (IOException e) {
			throw new FeedException("rsb:write", "Could not write the response: " + e.getMessage(), e);
		}
	}

	@Override
	public void onResponse(ScriptContext context, ItemNode row) throws ExecException
	{
		// Rows are captured before any writing, so a row whose write fails is still kept.
		if (capture) {
			captured.add(new LogRequestCallback(ItemNode.copyOf(row, true)));
		}
		StringBuilder sb = new StringBuilder("<item>\n");
		Vector names = row.getNames("*", false);
		for (Enumeration e = names.elements(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			Vector values = row.getValues(name, false);
			// A name x with values 1 and 2 gives two x elements, one line each; a name without
			// values writes nothing. Each value is cast to String.
			for (int i = 0; values != null && i < values.size(); i++) {
				sb.append("  <").append(name).append('>').append(StringUtils.escapeXml((String) values.get(i))).append("</").append(name).append(">\n");
			}
		}
		write(context, sb.append("</item>\n").toString());
	}

	public void writeError(ScriptContext context, ExecException e) throws ExecException
	{
		// The code and the message are both escaped before they go into the element.
		write(context, "<error code=\"" + StringUtils.escapeXml(e.getCode()) + "\">" + StringUtils.escapeXml(e.getMessage()) + "</error>\n");
	}

	public void end(ScriptContext context) throws ExecException
	{
		// Flushes only; nothing in this class closes the stream.
		OutputStream out = out(context);
		try {
			if (out != null) {
				out.flush();
			}
		} catch (IOException e) {
			throw new FeedException("rsb:write", "Could not write the response: " + e.getMessage(), e);
		}
	}
}
