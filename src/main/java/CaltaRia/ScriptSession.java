package CaltaRia;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public abstract class ScriptSession
{
	public static final int MODE_6 = 6;
	public static final int MODE_7 = 7;
	public static final int MODE_4 = 4;
	public static final int MODE_2 = 2;
	public static final int MODE_3 = 3;
	public static final int MODE_1 = 1;
	public static final int MODE_8 = 8;
	
	public static String instanceId = null;

	public static boolean traceEnabled = false;
	public static boolean verboseEnabled = false;

	public static final Object NULL_MARKER = new String("\u0000");

	public ProcessContext engine = null;
	private static Session config = null;
	private Vector results = null;
	private boolean debugMode = false;
	private ClassResolver listener = null;
	private int errorMode = MODE_8;

	private void initConfig(String installPath, String additionalPath, ClassResolver listener) throws ExecException
	{
		if (config == null)
		{
			synchronized ("v2")
			{
				if (config == null)
				{
					config = new Session(installPath, additionalPath);
				}
			}
		}
		this.listener = listener;
	}

	public static void setTraceEnabled(boolean enabled)
	{
		traceEnabled = enabled;
	}

	public static void setVerboseEnabled(boolean enabled)
	{
		verboseEnabled = enabled;
	}

	public static String fetchEc2InstanceId()
	{
		if (instanceId == null)
		{
			try
			{
				HttpFetcher http = new HttpFetcher(null, new Object());
				http.setTimeout(10);
				http.open(DefaultSettings.get("instance_id_url"));
				String fetchedId = new String(http.readAll()).trim();
				if (StringUtil.isEmpty(fetchedId))
				{
					instanceId = "";
				}
				else
				{
					instanceId = fetchedId;
					if (config != null && config.getTransport() != null)
						config.getTransport().log("info", "Get EC2 instance ID: " + fetchedId);
				}
			}
			catch (Exception e)
			{
				instanceId = "";
				if (config != null && config.getTransport() != null)
					config.getTransport().log("info", "This machine is not running on EC2: " + e.getMessage());
			}
		}
		return instanceId;
	}

	public ScriptSession() throws ExecException
	{
		String installPath = ".";
		String additionalPath = null;
		Trace trace = ContextHolder.current();
		if (trace != null)
		{
			installPath = trace.getRealPath("~");
			additionalPath = StringUtil.resolvePathAgainst(StringUtil.resolvePathAgainst(installPath, "WEB-INF"), "lib");
		}
		initConfig(installPath, additionalPath, null);
		engine = config.createRequest(new ResponseWriter(null), null, null, listener, errorMode);
	}

	public ScriptSession(String installPath, String additionalPath) throws ExecException
	{
		initConfig(installPath, additionalPath, null);
		engine = config.createRequest(new ResponseWriter(null), null, null, listener, errorMode);
	}

	public ScriptSession(String installPath, String additionalPath, ClassResolver listener) throws ExecException
	{
		initConfig(installPath, additionalPath, listener);
		engine = config.createRequest(new ResponseWriter(null), null, null, listener, errorMode);
	}

	public ScriptSession(String installPath, String additionalPath, ClassResolver listener, int errorMode) throws ExecException
	{
		this.errorMode = errorMode;
		initConfig(installPath, additionalPath, listener);
		engine = config.createRequest(new ResponseWriter(null), null, null, listener, this.errorMode);
	}

	public void reset()
	{
		engine = config.createRequest(new ResponseWriter(null), null, null, listener, errorMode);
		results = null;
	}

	public ProcessContext newEngine()
	{
		return config.createRequest(new ResponseWriter(null), null, null, listener, errorMode);
	}

	public ProcessContext getEngine()
	{
		return engine;
	}

	public InvokeParams getRootNode()
	{
		return engine.getRootParams();
	}

	public void applyInputMap(Hashtable values) throws ExecException
	{
		Session.applyInputMap(engine, values);
	}

	public void setInput(InvokeParams input)
	{
		((ScriptOperations)engine).getSession().setInput(((LogRequestCallback)input).getParams());
	}

	public void setInputName(String inputName)
	{
		((ScriptOperations)engine).getSession().options.configName = inputName;
	}

	public void applyInputRecord(InvokeParams rec) throws ExecException
	{
		Session.applyInputRecord(engine, rec);
	}

	public void processUse(HttpServletRequest request) throws ExecException
	{
		RequestInfo http = ContextHolder.current().getRequest();
		Session.processUse(engine, http);
	}

	public void processUseWithoutErrors(HttpServletRequest request) throws ExecException
	{
		RequestInfo http = ContextHolder.current().getRequest();
		Session.processWithOptions(engine, http, false);
	}

	public void processUse(HttpServletRequest request, boolean processError) throws ExecException
	{
		RequestInfo http = ContextHolder.current().getRequest();
		Session.processWithOptions(engine, http, processError);
	}

	public InvokeParams getInputParams()
	{
		return engine.getInputParams();
	}

	public InvokeParams getOutputParams()
	{
		return engine.getOutputParams();
	}

	public InvokeParams getResultParams()
	{
		return engine.getResultParams();
	}

	public void setOutputStream(OutputStream stream)
	{
		((ScriptOperations)engine).getSession().output = stream;
	}

	public void setWriter(UserRequest request)
	{
		((ScriptOperations)engine).getSession().setWriter(new ResponseWriter(request));
	}

	public void addItems(ItemRef[] items)
	{
		addItems(((ScriptOperations)engine).getSession(), items);
	}

	public void setConnection(ConnectionHints connHints)
	{
		ScriptContext context = ((ScriptOperations)engine).getSession();
		ConnectionParams hints = new ConnectionParams();
		if (connHints.password != null)
		{
			hints.host = connHints.host;
			hints.port = connHints.port;
			hints.user = connHints.user;
			hints.password = connHints.password;
			hints.database = connHints.database;

			hints.schema = connHints.schema;
			hints.catalog = connHints.catalog;
			hints.profile = connHints.profile;
			hints.role = connHints.role;

			context.setConnection(hints);
		}

		if (connHints.serverUrl != null)
		{
			context.options.serverUrl = connHints.serverUrl;
		}
		if (connHints.appUrl != null)
		{
			context.options.appUrl = connHints.appUrl;
		}
		if (connHints.localeName != null)
		{
			context.options.localeName = connHints.localeName;
		}
		if (connHints.appName != null)
		{
			context.options.appName = connHints.appName;
		}
		if (connHints.defaultPath != null)
		{
			context.options.defaultPath = connHints.defaultPath;
		}
		if (connHints.debugLevel != null)
		{
			context.options.debugLevel = connHints.debugLevel;
		}
		if (connHints.cacheKey != null)
		{
			context.options.cacheKey = connHints.cacheKey;
		}
		if (connHints.tempDir != null)
		{
			context.options.tempDir = connHints.tempDir;
		}
	}

	public void setOutput(OutputStream output)
	{
		((ScriptOperations)engine).getSession().setOutputStream(output);
	}

	public InvokeParams[] getPendingResults()
	{
		if (results == null)
		{
			return null;
		}
		InvokeParams[] ret = new InvokeParams[results.size()];
		for (int n = 0; n < results.size(); n++)
		{
			ret[n] = (InvokeParams) results.get(n);
		}
		return ret;
	}

	public void setDebug(boolean debugMode)
	{
		this.debugMode = debugMode;
	}

	public void runScript(String path) throws ExecException
	{
		ScriptContext context = ((ScriptOperations)engine).getSession();
		ResponseWriter rw = (ResponseWriter)context.getResponseWriter();
		if (debugMode)
		{
			rw.enableCapture(debugMode);
		}
		try
		{
			engine.resolve(path);
		}
		catch (Throwable e)
		{
			logErrorWithCause(path, null, e);
			if (errorMode == ScriptSession.MODE_4)
			{
				Transaction tx = context.getTransaction();
				tx.handle = null;
			}
			ExecException ex = new ExecException(e instanceof ExecException ? ((ExecException)e).getCode() : "", e.getMessage(), e);
			rw.writeError(context, ex);
		}
		finally
		{
			results = rw.getCapturedResponses();
			rw.end(context);
		}
	}

	public void runOperation(FileOperation operation) throws ExecException
	{
		ScriptContext context = ((ScriptOperations)engine).getSession();
		ResponseWriter rw = (ResponseWriter)context.getResponseWriter();
		if (debugMode)
		{
			rw.enableCapture(debugMode);
		}
		try
		{
			((ScriptOperations)engine).callOperationRef(operation);
		}
		catch (ExecException e)
		{
			logErrorWithCause(operation.getClass().toString(), null, e);
			if (errorMode == ScriptSession.MODE_4)
			{
				Transaction tx = context.getTransaction();
				tx.handle = null;
			}
			rw.writeError(context, e);
		}
		finally
		{
			results = rw.getCapturedResponses();
			rw.end(context);
		}
	}

	public void compile(String code) throws ExecException
	{
		compile(code, (String)null, (String)null);
	}

	public void compile(String code, String path) throws ExecException
	{
		compile(code, path, (String)null);
	}

	public void compile(String code, String path, String query) throws ExecException
	{
		ScriptContext context = ((ScriptOperations)engine).getSession();
		if(context.getOutput() !=null ) {
			try
			{
				context.getOutput().write(Tokenizer.encode(context.compile(code, path, query)));
			}
			catch (IOException e)
			{
				throw new ExecException("rsb:compile", "Could not write the compile result to output stream. The write failed because of the following error. " + ExceptionFormatter.format(e));
			}
		}
	}

	public void logError(String path, Exception e)
	{
		if (config != null && config.getTransport() != null)
		{
			config.getTransport().logException(path, e);
		}
	}

	public void logErrorWithCause(String file, String script, Throwable e)
	{
		if (config != null && config.getTransport() != null)
		{
			config.getTransport().logException(file, script, e);
		}
	}
	
	public void logMessage(String source, String level, String message)
	{
		if (config != null && config.getTransport() != null)
		{
			config.getTransport().logMessage(source, level, message);
		}
	}

	public void shutdown()
	{
		config.close();
		if (!SessionState.isFeatureEnabled(0))
		{
			synchronized ("v2")
			{
				config = null;
			}
		}
	}

	public void executeDefault() throws ExecException
	{
		String forwardedHeaderName = StringUtil.getForwardedHeaderName(engine);
		logAudit(forwardedHeaderName);
	}

	public void logAudit(String forwardedHeaderName)
	{
		Trace trace = ContextHolder.current();
		if (trace == null)
			return;
		ItemNode record = new ItemNode();
		RequestInfo http = trace.getRequest();

		if (config == null || config.getCache() == null || Platform.isDisabled(Session.ACCESS_LOG_KEY))
			return;

		String addr = http.getRemoteAddr();
		try
		{
			if (!StringUtil.isEmpty(forwardedHeaderName))
			{
				// the last forwarded address is the client as seen by the nearest proxy
				String[] addrs = http.splitForwardedFor(forwardedHeaderName);
				if (addrs != null && addrs.length > 0)
				{
					addr = addrs[addrs.length - 1];
				}
			}
		}
		catch (Throwable e)
		{
			logErrorWithCause(http.getRequestPath(), "", e);
		}

		String file = http.getScriptPath();
		while (file.startsWith("/"))
		{
			if (file.length() > 1)
			{
				file = file.substring(1);
			}
			else
			{
				file = "";
			}
		}

		record.setAttribute("timestamp", Clock.nowIsoTimestamp());
		record.setAttribute("method", http.getMethod());
		record.setAttribute("remoteip", addr);
		record.setAttribute("user", trace.getUser());
		record.setAttribute("url", http.getRequestUrl());
		record.setAttribute("script", file);
		record.setAttribute("bytes", "" + http.getContentLength());
		config.getCache().record(Session.ACCESS_LOG_KEY, record, null);
	}

	public static String getConfigName()
	{
		return config == null ? "" : config.getSettingsName();
	}

	public static void addItems(ScriptContext context, ItemRef[] items)
	{
		for (int n = 0; n < items.length; n++)
		{
			ItemRef item = items[n];
			context.options.names.add(item.getName());
			context.getItems().put(item.getName(), new ItemWrapper(item));
		}
	}
}
