/*
 * Runs an embedded Jetty server whose one servlet maps every request to a script file and a fresh
 * WebSession. service finds the script in the path, wraps request and response, puts a Trace in
 * ContextHolder, copies request headers into _httpheaders, runs the use processing, the default
 * step and CORS, then the script into a byte buffer, and only afterwards sets status, headers and
 * body. WebWriter picks an output formatter on first use and keeps it; HeaderResponse sends back
 * only header values that differ from the request's. ContextHolder is cleared in finally so the
 * thread does not keep this request.
 */
package CaltaRia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.eclipse.jetty.ee8.security.ConstraintSecurityHandler;
import org.eclipse.jetty.ee8.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.ResourceFactory;

/**
 * The web start: hands each HTTP request to a ScriptSession (processUse, then the script the
 * path names). The first path segment ending in .rsb, .rsc, .rsd or .rse names the script in the
 * served folder; the rest of the path is its path info (OData's resource path). The request
 * headers are the script's _httpheaders item; what the script adds there goes back as response
 * headers. Settings (CORS) are read from settings.properties of the folder.
 */
public class ScriptServlet extends HttpServlet
{
	private final String folder;

	public ScriptServlet(String folder)
	{
		// Made absolute once, here, so script lookups do not depend on the working directory at
		// request time.
		this.folder = new File(folder).getAbsolutePath();
	}

	/** Serves the folder on 127.0.0.1 at the port (0 takes a free one); returns the started server. */
	public static Server start(String folder, int port) throws Exception
	{
		// Binds to the loopback address only, so no other host can connect.
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler(server, "/");
		context.setResourceBase(new File(folder).getAbsolutePath());
		context.addServlet(new ServletHolder(new ScriptServlet(folder)), "/*");
		File users = new File(folder, "users.properties");
		if (users.isFile()) {
			// Basic credentials of these users (name: password[,role...]) make the request's user
			// that <restrict user=... role=...> checks; no path requires them
			ConstraintSecurityHandler security = new ConstraintSecurityHandler();
			security.setAuthenticator(new BasicAuthenticator());
			security.setLoginService(new HashLoginService("scripts", ResourceFactory.root().newResource(users.getAbsoluteFile().toPath())));
			context.setSecurityHandler(security);
		}
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception
	{
		// Defaults are the folder "examples" and port 8080; a non-numeric port argument throws
		// NumberFormatException.
		Server server = start(args.length > 0 ? args[0] : "examples", args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Serving " + (args.length > 0 ? args[0] : "examples") + " at " + server.getURI());
		// Blocks main until the server stops.
		server.join();
	}

	/** A concrete session of the web start. */
	static class WebSession extends ScriptSession
	{
		WebSession(String folder) throws ExecException
		{
			super(folder, null, new OperationNames(), MODE_1);
			// the _settings item keeps its values in settings.properties of the folder
			Session.defaultLocale = SettingsService.class.getName();
			SettingsService.folder = folder;
		}
	}

	/** The operations a script calls by name in this host. */
	static class OperationNames implements ClassResolver
	{
		public Class forName(String name) throws ExecException
		{
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				throw new ExecException("rsb:call", "Unknown class " + name + ".");
			}
		}

		public Object createInstance(String name) throws ExecException
		{
			// Only rsbGetInfo, matched without regard to case, makes an instance; every other name
			// gives null.
			return "rsbGetInfo".equalsIgnoreCase(name) ? new GetInfoOperation() : null;
		}
	}

	/**
	 * The response writer of a web run: the rows, the end and an error go to the OData formatter
	 * the run chose (context.state.format, FormatterRegistry.forName); without one, as &lt;item&gt;
	 * elements.
	 */
	static class WebWriter extends ResponseWriter
	{
		private FormatterRegistry formatter;

		WebWriter()
		{
			super(null);
		}

		private FormatterRegistry formatter(ScriptContext context, boolean error) throws ExecException
		{
			// Chosen once per writer, so a later change to state.format is not seen; since service
			// makes a new WebWriter for each request, the choice is per request.
			if (formatter == null) {
				String handler = context.state.format;
				// an OData request that failed before it chose its format answers in the default one
				if (handler == null && error && context.getParams().getValue("odata:restrictcolumns") != null) {
					handler = "odata_json";
				}
				formatter = FormatterRegistry.forName(handler);
				if (formatter != null) {
					// Request headers are applied once, when the formatter is first chosen.
					formatter.applyRequestHeaders(context);
				}
			}
			return formatter;
		}

		@Override
		public void onResponse(ScriptContext context, ItemNode row) throws ExecException
		{
			if (formatter(context, false) == null) {
				super.onResponse(context, row);
			} else {
				formatter.writeEntity(context, row);
			}
		}

		@Override
		public void writeError(ScriptContext context, ExecException e) throws ExecException
		{
			if (formatter(context, true) == null) {
				super.writeError(context, e);
			} else {
				formatter.reportError(context, e);
			}
		}

		@Override
		public void end(ScriptContext context) throws ExecException
		{
			if (formatter(context, false) != null) {
				// The formatter finishes its output before the base writer's end runs.
				formatter.processRequest(context);
			}
			super.end(context);
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		// The path relative to the context, such as "/a/b.rsd/People(1)".
		String path = request.getRequestURI().substring(request.getContextPath().length());
		int end = -1;
		// Stops at the first segment with a script extension in any case: for "/a/b.rsd/People(1)"
		// the segment "/a" fails, "/b.rsd" matches and end is 8, the slash after it, giving script
		// "/a/b.rsd" and path info "/People(1)".
		for (int i = path.indexOf('/'); i >= 0 && end < 0; i = path.indexOf('/', i + 1)) {
			int next = path.indexOf('/', i + 1);
			String segment = (next < 0 ? path.substring(i) : path.substring(i, next)).toLowerCase();
			if (segment.endsWith(".rsb") || segment.endsWith(".rsc") || segment.endsWith(".rsd") || segment.endsWith(".rse")) {
				end = next < 0 ? path.length() : next;
			}
		}
		File script = end < 0 ? null : new File(folder, path.substring(0, end));
		// Also 404 when the named path exists but is not a regular file.
		if (script == null || !script.isFile()) {
			response.sendError(404, "No script at " + path);
			return;
		}
		final String scriptPath = path.substring(0, end);
		// Path info is null when the script is the last segment.
		final String pathInfo = end < path.length() ? path.substring(end) : null;
		HttpServletRequest scriptRequest = new HttpServletRequestWrapper(request) {
			public String getServletPath() { return scriptPath; }
			public String getPathInfo() { return pathInfo; }
		};
		HeaderResponse scriptResponse = new HeaderResponse(request, response);
		ContextHolder.set(new Trace(scriptRequest, scriptResponse));
		try {
			WebSession session = new WebSession(folder);
			ScriptContext context = ((ScriptOperations) session.getEngine()).getSession();
			context.state.zone = folder;
			scriptResponse.headers = context.getItem("_httpheaders");
			for (String name : Collections.list(request.getHeaderNames())) {
				// getHeader gives only the first value of a name, so a repeated request header
				// contributes one value.
				scriptResponse.headers.setValue(name, request.getHeader(name));
			}
			// Set before any step runs, so rows from the use processing and the script alike go
			// through WebWriter.
			context.setWriter(new WebWriter());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Output is buffered so status and headers can still be set after the script ends; the
			// body goes out only after them.
			session.setOutputStream(body);
			session.processUse(scriptRequest);
			session.processUse(scriptRequest, false);
			session.executeDefault(); // the access-log record of the request
			// When cors answered the request, the script does not run, but status, headers and any
			// buffered body are still sent.
			if (!cors(context, scriptResponse)) {
				session.runScript(script.getPath());
			}
			String status = context.getItem("_response").getValue("statuscode");
			if (status != null && !scriptResponse.isCommitted()) {
				// A statuscode that is not an integer throws NumberFormatException here.
				scriptResponse.setStatus(Integer.parseInt(status));
			}
			// A committed response gets neither the script's headers nor the buffered body.
			if (!scriptResponse.isCommitted()) {
				scriptResponse.applyHeaders();
				response.getOutputStream().write(body.toByteArray());
			}
			Object log = context.getVariable("appSetAPIRequestLogs");
			// If the script stored a LogRequestCallback under appSetAPIRequestLogs, one line "api
			// name=value ..." of its item goes to standard output.
			if (log instanceof LogRequestCallback) {
				ItemNode item = ((LogRequestCallback) log).getNode();
				StringBuilder line = new StringBuilder("api");
				for (String name : item.getNames("*", false)) {
					line.append(' ').append(name).append('=').append(item.getValue(name));
				}
				System.out.println(line);
			}
		} catch (ExecException e) {
			if (!response.isCommitted()) {
				// Uses the unwrapped response, so the script's headers are not added to the 500
				// error.
				response.sendError(500, e.getMessage());
			}
		} finally {
			ContextHolder.set(null);
		}
	}

	/**
	 * CORS by the settings EnableCORS, CORSAllowOrigin, CORSAllowMethods, CORSAllowHeaders,
	 * CORSAllowCredentials, CORSMaxAge; true when the request was answered (a preflight or a
	 * refused origin or method).
	 */
	private boolean cors(final ScriptContext context, HeaderResponse response) throws ExecException
	{
		// Settings are read from the folder on every request, so edits take effect without a
		// restart.
		Settings settings = new Settings(folder);
		ItemNode params = new ItemNode();
		String[] names = { "EnableCORS", "CORSAllowAllDomains", "CORSAllowOrigin", "CORSAllowMethods", "CORSAllowHeaders", "CORSAllowCredentials", "CORSMaxAge" };
		for (String name : names) {
			params.setValue(name, Platform.nullToEmpty(settings.get(name)));
		}
		// handleCors reports the status of a refused request through errorCode[0]; an exception
		// with it left at 0 is a failure and propagates.
		int[] errorCode = new int[1];
		try {
			return StringUtil.handleCors((InvokeContext) context.getService("language.service"), new LogRequestCallback(params), new ScriptOperations(context), errorCode);
		} catch (ExecException e) {
			if (errorCode[0] == 0) {
				throw e;
			}
			// A refusal sets that status and counts as answered, so service does not run the
			// script.
			response.setStatus(errorCode[0]);
			return true;
		}
	}

	/** The response: the headers the script set go out before it is committed. */
	static class HeaderResponse extends HttpServletResponseWrapper
	{
		private HttpServletRequest request;
		ItemNode headers;

		HeaderResponse(HttpServletRequest request, HttpServletResponse response)
		{
			super(response);
			this.request = request;
		}

		/** Each header the script added or changed in _httpheaders. */
		void applyHeaders()
		{
			// Does nothing before service sets headers or once the response is committed.
			if (headers == null || isCommitted()) {
				return;
			}
			Vector<String> names = headers.getNames("*", false);
			for (String name : names) {
				Vector<String> values = headers.getValues(name, false);
				for (int i = 0; i < values.size(); i++) {
					String value = values.get(i);
					// Values equal to the request header of that name are skipped, so the request
					// headers copied in service are not echoed back, while a header the script
					// added or changed is sent.
					if (value != null && !value.equals(request.getHeader(name))) {
						// The first value replaces any header already set and later values are
						// added, so values [a, b] give two headers; a skipped first value makes
						// the next one an addition.
						if (i == 0) {
							setHeader(name, value);
						} else {
							addHeader(name, value);
						}
					}
				}
			}
		}

		@Override
		public void sendError(int status, String message) throws IOException
		{
			// Headers go first so an error response still carries them.
			applyHeaders();
			super.sendError(status, message);
		}
	}
}
