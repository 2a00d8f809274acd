package CaltaRia;

import java.util.ArrayList;

/**
 * ResultSink interface provides a way of handling responses and requests.
 */

public interface ResultSink {
	/**
	 * @param resp the process context of the response
	 * @exception ExecException
	 */
	public void handleResponse(ProcessContext resp) throws ExecException;

	/**
	 * @param data
	 *            (The array of request objects)
	 * @exception ExecException
	 */
	public void handleRequests(ArrayList<InvokeParams> data) throws ExecException;
}
