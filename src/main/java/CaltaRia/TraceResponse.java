package CaltaRia;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * The response of the web request a Trace serves, as the keywords set it.
 */
public class TraceResponse
{
	private HttpServletResponse response;
	private int status = 200;

	public TraceResponse(HttpServletResponse response)
	{
		this.response = response;
	}

	public int getStatusCode() { return status; }

	public void setStatusCode(int status)
	{
		this.status = status;
		response.setStatus(status);
	}

	public void setStatus(int status) { setStatusCode(status); }
	public void setStatus(int status, String description) { setStatusCode(status); }

	public void sendError(int status, String message)
	{
		this.status = status;
		try {
			response.sendError(status, message);
		} catch (IOException | IllegalStateException e) {
			response.setStatus(status);
		}
	}

	public void commit()
	{
		try {
			response.flushBuffer();
		} catch (IOException e) {
		}
	}
}
