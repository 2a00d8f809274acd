/*
 * Reads a servlet request's path, query and parameters into plain arrays; getExpressions keeps
 * only the parameter names that start with "@", in the request's order.
 */
package CaltaRia;

import java.util.Collections;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * The path, query and parameters of a web request, as Session.processUse copies them into the
 * input of a run. "@name" parameters are the request's use expressions (e.g. "@soap").
 */
public class ProcessUse
{
	protected HttpServletRequest request;

	public ProcessUse(HttpServletRequest request)
	{
		this.request = request;
	}

	public String getPath()
	{
		String path = request.getPathInfo();
		// getPathInfo is null when the request has no extra path after the servlet mapping, so the
		// servlet path stands in.
		return path == null ? request.getServletPath() : path;
	}

	public String getQuery() { return request.getQueryString(); }

	public String[] getParameterNames()
	{
		Vector names = new Vector(Collections.list(request.getParameterNames()));
		return (String[]) names.toArray(new String[names.size()]);
	}

	public String[] getParameterValues(String name)
	{
		String[] values = request.getParameterValues(name);
		// Never null: a missing parameter gives an empty array, so callers can loop over the
		// result without a check.
		return values == null ? new String[0] : values;
	}

	public String[] getExpressions()
	{
		Vector list = new Vector();
		String[] names = getParameterNames();
		for (int i = 0; i < names.length; i++) {
			if (names[i].startsWith("@")) {
				list.add(names[i]);
			}
		}
		return (String[]) list.toArray(new String[list.size()]);
	}
}
