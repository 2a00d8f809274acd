/*
 * Carries one engine request in one of two forms. Built from a Session, it creates a
 * ScriptContext, sets its zone and exposes the run's items through that context. Built from an
 * HttpServletRequest, it answers about that web request: headers, paths, server variables and
 * body. Only the session constructor creates the context, so the item methods need that form,
 * while the web methods read the request given to the servlet constructor. The public option
 * fields are plain state with no logic here.
 */
package CaltaRia;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * One request of the engine: the settings of the run (config), its engine context and its
 * items. Made from a web request (Trace.getRequest), it also answers for that request.
 */
public class RequestInfo extends ProcessUse
{
	/** The settings of one run, filled by Session.createRequest. */
	public static class Config
	{
		/**
		 * Connection and proxy settings of the run, all text; every field starts null except
		 * settingsName, which starts as "".
		 */
		public String serverUrl, proxyServer, proxyPort, proxyUser, proxyPassword, proxySsl, proxyAuthScheme, proxyAuto;
		public String[] sslEnabledProtocols;
		public String settingsName = "", serialNumber, queryString, dataFolder;
		public boolean renameUpdateOptions = false;
	}

	/** The output of the run ("format" is the output format asked for, e.g. "json"). */
	public static class Output
	{
		public String format = "";
	}

	// ---- the options of an http(s) call (CallKeyword)
	public String operationName, user, password, authToken, httpMethod, headers, proxyHost, proxyUser, proxyPassword;
	/**
	 * These option codes start at -1; the other option fields start at 0 or null.
	 */
	public int authType = -1, proxyPort, proxyAuthType = -1, proxySslType = -1, sslProtocols = -1;

	public Config config = new Config();
	public Output output = new Output();
	public Session session;
	public int executionMode;
	public ScriptContext context;

	public RequestInfo(Session session, ResponseWriter writer, OutputStream output, OutputStream outputError, ClassResolver classResolver, int executionMode)
	{
		super(null);
		this.session = session;
		this.executionMode = executionMode;
		// With no session the settings name stays "", so the zone falls back to the current
		// directory.
		if (session != null) {
			config.settingsName = session.getSettingsName();
		}
		// The context must exist before its state's zone is set; a settings name of "" gives the
		// absolute path of ".".
		this.context = new ScriptContext(this, writer, output, classResolver);
		// the session is made with the installation folder as its settings name: the run's zone
		this.context.state.zone = new java.io.File(config.settingsName.length() == 0 ? "." : config.settingsName).getAbsolutePath();
	}

	/**
	 * Leaves context null, so getNode and the other item methods cannot be used on this instance.
	 */
	public RequestInfo()
	{
		super(null);
	}

	public RequestInfo(HttpServletRequest request)
	{
		super(request);
	}

	// ---- the items of the run

	public ItemNode getNode(String name) { return context.getItem(name); }
	/**
	 * The script's input is the item named "_input"; getOptions returns the same item.
	 */
	public ItemNode getInput() { return context.getItem("_input"); }
	public ItemNode getOptions() { return getInput(); }
	/**
	 * "_request" holds the request data; getRequestNode returns the same item.
	 */
	public ItemNode getDataNode() { return context.getItem("_request"); }
	public ItemNode getRequestNode() { return getDataNode(); }

	/** Makes the input the item the script reads, after it was filled. */
	public void refresh()
	{
		context.setInput(getInput());
	}

	// ---- the web request

	public String getMethod() { return request.getMethod(); }
	/**
	 * The servlet container matches header names without regard to case.
	 */
	public String getHeader(String name) { return request.getHeader(name); }

	public String[] getHeaders(String name)
	{
		// Collects every value of a repeated header in arrival order; an absent header gives an
		// empty array.
		java.util.List list = Collections.list(request.getHeaders(name));
		return (String[]) list.toArray(new String[list.size()]);
	}

	public String getParameter(String name) { return request.getParameter(name); }
	public String getRemoteAddr() { return request.getRemoteAddr(); }
	public String getQueryString() { return request.getQueryString(); }
	/**
	 * getRequestPath, getRawPath and getFullPath all return the URI without its query string.
	 */
	public String getRequestPath() { return request.getRequestURI(); }
	public String getRawPath() { return request.getRequestURI(); }
	public String getFullPath() { return request.getRequestURI(); }
	/**
	 * getBasePath and getAppPath both give the context path, "" for the root context.
	 */
	public String getBasePath() { return request.getContextPath(); }
	public String getAppPath() { return request.getContextPath(); }
	public String getScriptPath() { return request.getServletPath() == null ? "" : request.getServletPath(); }
	/**
	 * Maps the servlet path to a file-system path; the container returns null when it cannot.
	 */
	public String getFilePath() { return request.getServletContext().getRealPath(getScriptPath()); }
	public String getRequestUrl() { return request.getRequestURL().toString(); }
	public String getUrl() { return getRequestUrl(); }
	/**
	 * getContentLength is an int and getByteCount the long form for very large bodies; both are -1
	 * when the length is unknown.
	 */
	public int getContentLength() { return request.getContentLength(); }
	public String getClientIp() { return getRemoteAddr(); }
	public long getByteCount() { return request.getContentLengthLong(); }

	/** The first segment of the path info: the OData resource the request names. */
	public String getTable()
	{
		// Leading slashes are removed first, so "//Orders(1)/Name" gives "Orders(1)"; no path info
		// gives "".
		String path = request.getPathInfo() == null ? "" : request.getPathInfo().replaceFirst("^/+", "");
		int end = path.indexOf('/');
		return end < 0 ? path : path.substring(0, end);
	}

	/** The addresses of a forwarded-for header, in order (the last is the nearest proxy's client). */
	public String[] splitForwardedFor(String header)
	{
		Vector<String> list = new Vector<String>();
		// Walks every header of that name, so "a, b" and a second header "c" give [a, b, c]; blank
		// parts, as in "a,,b", are dropped.
		for (String value : getHeaders(header)) {
			for (String part : value.split(",")) {
				if (part.trim().length() > 0) {
					list.add(part.trim());
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/** "HTTPS" is "on" for a secure request, "HTTP_HOST" the Host header. */
	public String getServerVariable(String name)
	{
		// HTTPS is matched in any case; no other name is.
		if ("HTTPS".equalsIgnoreCase(name)) {
			return request.isSecure() ? "on" : "off";
		}
		// Only an upper-case HTTP_ prefix is stripped and its underscores turned into dashes:
		// HTTP_X_FORWARDED_FOR reads header X-FORWARDED-FOR. A name without the prefix is read as
		// a header unchanged, and a missing header gives "".
		String header = request.getHeader(name.startsWith("HTTP_") ? name.substring(5).replace('_', '-') : name);
		return header == null ? "" : header;
	}

	public String readBody() throws IOException
	{
		// Reads the whole body into memory and decodes it as UTF-8, whatever charset the request
		// declares; the stream is consumed, so the body can be read only once.
		return new String(request.getInputStream().readAllBytes(), "UTF-8");
	}
}
