/*
 * Holds the state one script run works in and hands it down to nested runs. Named items live in a
 * table keyed by lowercased name. The item keywords read (readNode), the items operations write
 * (mainNode, writeNode) and where rows go (handler) are tracked with stacks that callers must push
 * and pop in pairs. derive makes the child context for each nested operation. The child shares the
 * items, variables, settings, transaction and the operation, path, meta and script stacks, and
 * keeps its own handler, read item and push stacks. invokeOperation resolves an operation, derives
 * such a child and runs the operation in it.
 */
package CaltaRia;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * The engine context of one run: the named items (_input, _meta, _settings...), the current
 * item a keyword reads, where rows and text go, and how operations are called. The keywords,
 * ScriptOperations and StringUtil all work on it; a child context shares the items and output
 * of its parent and has its own current item and row handler.
 */
public class ScriptContext
{
	/** The options a host sets on a run (ScriptSession.setConnection, setInputName). */
	public static class Options
	{
		public boolean pretty = false, strict = false, echo = false;
		public String authToken;
		public int sslProtocols = -1;
		public String configName, serverUrl, appUrl, localeName, appName, defaultPath, debugLevel, cacheKey, tempDir;
		public Vector names = new Vector();
	}

	/** The templates being rendered (to stop circular ones) and the items every template sees. */
	public static class Scope
	{
		public Stack callStack = new Stack();
		public Vector globalNames = new Vector();
	}

	/** Formatters by name, for call format=...; the formatter classes register here. */
	public static Hashtable formatters = new Hashtable();

	public Options options = new Options();
	/**
	 * derive hands the same Scope to every child, so the template call stack spans nested runs.
	 */
	public Scope scope = new Scope();
	public Object environment = null;
	public Object session = null;
	public Hashtable sessions = new Hashtable();
	public Hashtable feedCache = Session.getSessionCache();
	/**
	 * Every method here stores keys lowercased, so item lookup ignores case. derive shares this
	 * table with children unless createChild(Object, ...) replaces it.
	 */
	public Hashtable items = new Hashtable();
	public ItemNode params = null;
	public OutputStream output = null;
	public Stack operationStack = new Stack();
	public Stack pathStack = new Stack();
	public SessionState state = new SessionState();

	/** The state under the name the iterator reads it by (the same object unless it copies it). */
	public SessionState settings = state;
	public boolean active = true;
	public Hashtable attributes = new Hashtable();
	public SessionLog log = null;
	public RequestInfo config = null;
	public ScriptContext parent = null;
	public String operation = null;
	public int flags = 0;

	/**
	 * Shared with derived contexts; findItem checks it before the named items.
	 */
	public Hashtable variables = new Hashtable();
	private ResponseWriter writer = null;
	private OutputStream errorOutput = null;
	private ItemNode rollbackNode = null;
	private Transaction transaction = new Transaction();
	private ConnectionParams connection = null;
	private ItemNode mainNode = new ItemNode();
	private ItemNode readNode = null;
	private ItemNode writeNode = null;
	private ResponseHandler handler = null;
	private ClassResolver classResolver = null;
	private Settings installSettings = null;
	private Vector location = new Vector();
	private int position = 0;
	/**
	 * Per-context counter behind uniqueName; each derived context starts again from zero.
	 */
	private int unique = 0;
	private ScriptNode.Source source = null;
	private ExecException reported = null;
	private Stack itemStack = new Stack();
	/**
	 * Grows and shrinks together with itemStack: for each pushed item, it holds the item that item
	 * hid under the same name, or null.
	 */
	private Stack shadowedItems = new Stack();
	private Stack handlerStack = new Stack();
	private Stack metaStack = new Stack();
	private Stack scripts = new Stack();
	private Vector savedItems = new Vector();
	private RequestInfo httpOptions = null;
	private int scopeLevel = 1;
	/**
	 * Read items saved by pushCurrentItem; not shared with children.
	 */
	private Stack currentStack = new Stack();

	public ScriptContext(RequestInfo config, ResponseWriter writer, OutputStream output, ClassResolver classResolver)
	{
		this.config = config;
		this.writer = writer;
		this.handler = writer;
		this.output = output;
		this.classResolver = classResolver;
		// Creates the _input, _request and _settings items in this context's table. _settings is a
		// SettingsStore that gets this context while it is still being built.
		this.readNode = getItem("_input");
		this.params = getItem("_request");
		this.settings = this.state;
		getItem("_settings");
		this.sessions.put("", new SessionEntry());
		this.installSettings = new Settings(config == null ? "" : config.config.settingsName);
		if (config != null && config.session != null) {
			this.log = config.session.getTransport();
		}
	}

	/**
	 * A child context for a nested run: same items, output and settings; the given item is what
	 * it reads, and its rows go to the handler.
	 */
	public ScriptContext derive(ResponseHandler handler, String operation, int flags, ItemNode in)
	{
		// The constructor's own items, params, settings and read item are replaced below. Only the
		// fresh mainNode, the stacks of pushed items, handlers and read items, the rollback point
		// and the error output stay the child's own.
		ScriptContext ctx = new ScriptContext(null, writer, output, classResolver);
		ctx.parent = this;
		ctx.config = config;
		ctx.items = items;
		ctx.params = params;
		ctx.scope = scope;
		ctx.environment = environment;
		ctx.sessions = sessions;
		ctx.session = session;
		ctx.metaStack = metaStack;
		// The active flag and the request info field are copied, so later changes to them in the
		// child stay in the child.
		ctx.httpOptions = httpOptions;
		ctx.variables = variables;
		// Options, variables and items are the same objects, so a change made in the child shows
		// in the parent.
		ctx.options = options;
		ctx.state = state;
		ctx.log = log;
		ctx.installSettings = installSettings;
		ctx.settings = settings;
		ctx.active = active;
		ctx.transaction = transaction;
		ctx.connection = connection;
		ctx.operationStack = operationStack;
		ctx.scripts = scripts;
		ctx.pathStack = pathStack;
		ctx.handler = handler;
		ctx.operation = operation;
		ctx.flags = flags;
		// Without an input the child reads a new empty item, never the parent's current one.
		ctx.readNode = in == null ? new ItemNode() : in;
		// The child writes where the parent writes until an invokeOperation replaces it.
		ctx.writeNode = writeNode;
		return ctx;
	}

	/** A context of its own for a lookup made while running: same items and settings. */
	public ScriptContext createChild(String owner, RequestInfo config, Options options)
	{
		// With no handler, rows the child sends are dropped. The child gets the given config and
		// options object in place of the parent's.
		ScriptContext ctx = derive(null, operation, flags, new ItemNode());
		ctx.config = config;
		ctx.options = options;
		return ctx;
	}

	public ResourceRegistry getTracker() { return ResourceRegistry.getInstance(); }
	public ResourceEntity getEntity(String path) { return null; }

	// ---- items

	public Hashtable getItems() { return items; }

	/**
	 * The named item, made empty on first use. "_input" is the input of the run.
	 */
	public ItemNode getItem(String name)
	{
		// Names are matched lowercased, so "_Input" and "_input" are one item; a missing one is
		// created and stored.
		ItemNode item = findItemSet(name);
		if (item == null) {
			// Only _settings, in any case, becomes a SettingsStore bound to this context.
			item = "_settings".equalsIgnoreCase(name) ? new SettingsStore(this) : new ItemNode(name);
			items.put(name.toLowerCase(), item);
		}
		return item;
	}

	public ItemNode findItemSet(String name)
	{
		return name == null ? null : (ItemNode) items.get(name.toLowerCase());
	}

	public void putItem(String name, ItemNode item) { items.put(name.toLowerCase(), item); }

	public ItemNode getInput() { return getItem("_input"); }
	public ItemNode createPropertyBag() { return new ItemNode(); }
	public ItemNode getConnectionInfo() { return getItem("_connection"); }
	/**
	 * A variable holding an item wins over a named item; failing both, an empty named item is
	 * created.
	 */
	public ItemNode getOrCreateItem(String name) { ItemNode item = findItem(name); return item != null ? item : getItem(name); }
	public ItemNode getSection(String name) { return getItem(name); }
	public Hashtable getVariables() { return variables; }
	public String resolveName(String name) { return name; }
	public ItemNode getParams() { return params; }
	public ItemNode getHeaders() { return params; }
	public ItemNode getDefaultItem() { return readNode; }
	public ItemNode getRootItem() { return mainNode; }
	public Options getOptions() { return options; }

	/** An item a keyword names: a variable of that name, else a named item; null when neither is. */
	public ItemNode findItem(String name)
	{
		Object v = variables.get(name);
		// A variable that holds anything other than an ItemNode is passed over.
		return v instanceof ItemNode ? (ItemNode) v : findItemSet(name);
	}

	/**
	 * Meta items pushed on the shared stack shadow _meta. Each pushMetaItem needs its popMeta, and
	 * popMeta on an empty stack throws EmptyStackException.
	 */
	public ItemNode getMetaItem() { return metaStack.isEmpty() ? getItem("_meta") : (ItemNode) metaStack.peek(); }
	public void pushMetaItem(ItemNode item) { metaStack.push(item); }
	public void popMeta() { metaStack.pop(); }
	/**
	 * Unlike pushCurrentItem, this keeps no earlier item to return to; it replaces _input itself.
	 */
	public void setInput(ItemNode input) { items.put("_input", input); this.readNode = input; }

	/** The item the keywords read: the row being handled, or the input. */
	public ItemNode getCurrentItem() { return readNode; }
	/**
	 * Pushes, so each call needs a matching popInput.
	 */
	public void setCurrentItem(ItemNode item) { pushCurrentItem(item); }
	public void popInput() { popCurrentItem(); }
	public void popOutput() { popItem(); }

	/** The item an operation writes its row into: the output a call pushed, or the run's own. */
	public ItemNode getMainNode() { return itemStack.isEmpty() ? mainNode : (ItemNode) itemStack.peek(); }
	public ItemNode getReadNode() { return readNode; }
	public ItemNode getWriteNode() { return writeNode; }

	public ResponseHandler getResponseHandler() { return handler; }

	/** The rows of what runs next go to the handler, until popCallback. */
	public void setResponseHandler(ResponseHandler handler)
	{
		// Each call must be matched by popCallback, which restores handlers in reverse order.
		handlerStack.push(this.handler);
		this.handler = handler;
	}

	public void popCallback() { this.handler = (ResponseHandler) handlerStack.pop(); }

	/** Where the rows of the script go: the handler it had before any call in it took the rows. */
	public ResponseHandler getScriptHandler() { return handlerStack.isEmpty() ? handler : (ResponseHandler) handlerStack.firstElement(); }

	/**
	 * The value of an item reference: "name" reads the current item, "item.name" the named item;
	 * an attribute without a prefix is qualified ("name" is "rsb:name" unless set so).
	 */
	public String getValue(String ref)
	{
		Object[] split = splitRef(ref);
		// A reference to an unknown item yields null instead of failing.
		return split[0] == null ? null : ((ItemNode) split[0]).getValue((String) split[1]);
	}

	/** The item a reference reads (null when there is none) and the attribute name in it. */
	public Object[] splitRef(String ref)
	{
		int dot = ref.indexOf('.');
		ItemNode item = readNode;
		String attr = ref;
		// Splits only at a dot past the first character when no colon comes before it. "row.name"
		// reads item row, and "a.b:c" reads item a's "b:c". "rsb:a.b" and ".x" stay whole
		// attributes of the current item. When no item or variable has that name, the item is
		// null.
		if (dot > 0 && ref.indexOf(':') < 0 || dot > 0 && ref.indexOf(':') > dot) {
			String itemName = ref.substring(0, dot);
			attr = ref.substring(dot + 1);
			item = findItem(itemName);
		}
		return new Object[] { item, attr };
	}

	public Object getVariable(String name) { return variables.get(name); }

	public void setVariable(String name, Object value)
	{
		// Setting null removes the variable, since Hashtable takes no null values.
		if (value == null) {
			variables.remove(name);
		} else {
			variables.put(name, value);
		}
	}

	public Object getAttribute(String attr) { return getValue(attr); }

	// ---- output

	public OutputStream getOutput() { return output; }
	public void setOutputStream(OutputStream output) { this.output = output; }
	public void setOutputWriter(OutputStream output) { this.output = output; }
	public ResponseWriter getResponseWriter() { return writer; }

	public void setWriter(ResponseWriter writer)
	{
		// A handler that follows the writer moves to the new one; a handler installed by
		// setResponseHandler or derive is left in place.
		if (this.handler == this.writer) {
			this.handler = writer;
		}
		this.writer = writer;
	}

	/** Writes text to the output of the run. */
	public void write(String text) throws ExecException
	{
		// Nothing is written, and no error is raised, when there is no output or no text.
		if (output == null || text == null) {
			return;
		}
		try {
			output.write(Tokenizer.encode(text));
		} catch (IOException e) {
			// I/O failures surface as a FeedException with code rsb:write, with the cause kept.
			throw new FeedException("rsb:write", "Could not write to the output: " + e.getMessage(), e);
		}
	}

	/** Runs the operation; its rows go to the handler (SettingsStore asks its service so). */
	public void send(String name, ItemNode in, ResponseHandler handler, ItemNode out1, ItemNode out2) throws ExecException
	{
		invokeOperation(name, in, handler, out1, out2);
	}

	/** Hands one row to the handler of this context. */
	public void send(ItemNode row) throws ExecException
	{
		// Without a handler the row is dropped silently.
		if (handler != null) {
			handler.onResponse(this, row);
		}
	}

	// ---- the item stack of the keywords

	/** A new item, found by its name while it is pushed. */
	public ItemNode createItem(String name) { return new ItemNode(name); }

	/**
	 * Starts at 1 in each context: prefix "tmp" gives tmp1, tmp2, and a derived context repeats
	 * them.
	 */
	public String uniqueName(String prefix) { return prefix + (++unique); }

	public void pushItem(ItemNode item)
	{
		itemStack.push(item);
		// Remembers what the name pointed to before. Since derived contexts share items, the
		// pushed item is visible to them and to the parent while it is pushed.
		shadowedItems.push(item.getName() == null ? null : items.get(item.getName().toLowerCase()));
		// Unnamed items only go on the stack, never into the table.
		if (item.getName() != null) {
			items.put(item.getName().toLowerCase(), item);
		}
	}

	public void popItem()
	{
		// Pops must come in reverse push order. The saved item is put back under the name, or the
		// name is removed when nothing was there: pushing "row" over item A and popping restores
		// A.
		ItemNode item = (ItemNode) itemStack.pop();
		Object previous = shadowedItems.pop();
		if (item.getName() != null) {
			if (previous != null) {
				items.put(item.getName().toLowerCase(), previous);
			} else {
				items.remove(item.getName().toLowerCase());
			}
		}
	}

	/** The item the keywords inside read until it is popped. */
	public void pushCurrentItem(ItemNode item)
	{
		// Pairs with popCurrentItem; earlier read items come back in last-in, first-out order.
		currentStack.push(readNode);
		readNode = item;
	}

	public void popCurrentItem() { readNode = (ItemNode) currentStack.pop(); }

	// ---- position and errors

	public void setPosition(int position) { this.position = position; }
	public void setLineNumber(int line) { this.position = line; }
	public void setLocation(ScriptNode.Source source) { this.source = source; }
	public int getPosition() { return position; }
	public void enter(Object keyword) { location.add(keyword); }
	/**
	 * Removes the first equal entry, not necessarily the last one entered.
	 */
	public void leave(Object keyword) { location.remove(keyword); }
	public void enterKeyword(Object keyword) { enter(keyword); }
	public void exitKeyword(Object keyword) { leave(keyword); }

	/** Keeps the error a keyword met; the keyword throws it on, to be written once. */
	public void onError(Object keyword, ExecException e) { this.reported = e; }
	public ExecException getLastError() { return reported; }

	/**
	 * handleError, recordException and reportError all store through onError, so only the latest
	 * error is kept.
	 */
	public void handleError(Object keyword, ExecException e) { onError(keyword, e); }

	// ---- operations

	public ClassResolver getClassResolver() { return classResolver; }
	public Transaction getTransaction() { return transaction; }
	public void setConnection(ConnectionParams connection) { this.connection = connection; }
	public ConnectionParams getConnection() { return connection; }
	public Settings getSettings() { return installSettings; }
	public String getOwner() { return options.appName; }
	/**
	 * A null request info gives a new empty Config on each call.
	 */
	public RequestInfo.Config getConfig() { return config == null ? new RequestInfo.Config() : config.config; }

	/** The connectors (providers) the run can describe (ConnectorXml). */
	public ConnectionManager getConnectionManager() { return ConnectionManager.INSTANCE; }
	public OutputStream getOutputStream() { return output; }
	/**
	 * A bit test: with flags 5, hasFlag(4) is true and hasFlag(2) is false.
	 */
	public boolean hasFlag(int flag) { return (flags & flag) != 0; }
	public void setScopeLevel(int level) { this.scopeLevel = level; }
	public void setRequestInfo(RequestInfo info) { this.httpOptions = info; }
	/**
	 * Clears only when handed the info that is set, so a stale one leaves the current info alone.
	 */
	public void clearRequestInfo(RequestInfo info) { if (httpOptions == info) httpOptions = null; }

	/** The options of the http(s) call being made (user, proxy, headers...), or null. */
	public RequestInfo getRequestInfo() { return httpOptions; }
	/**
	 * Rows kept are passed through ItemNode.copyOf, not stored as handed in.
	 */
	public void addSavedItem(ItemNode item) { savedItems.add(ItemNode.copyOf(item, true)); }
	public void addItem(ItemNode row) throws ExecException { send(row); }
	public void setActiveItem(ItemNode row) throws ExecException { send(row); }

	/** The path of the script that runs, or the web request's. */
	public String getRequestPath()
	{
		// The innermost script path wins, then the current trace's request path; with neither, an
		// empty string.
		if (!pathStack.isEmpty()) {
			return (String) pathStack.peek();
		}
		Trace trace = ContextHolder.current();
		return trace == null ? "" : trace.getRequest().getRequestPath();
	}

	public String getUrl()
	{
		Trace trace = ContextHolder.current();
		// Without a trace it falls back to getRequestPath, which gives the script path or an empty
		// string.
		return trace == null ? getRequestPath() : trace.getRequest().getRequestUrl();
	}

	/** The attribute formatters by script name (the class name without its Formatter or Function ending). */
	static Hashtable functions = new Hashtable();
	static {
		// Each instance registers under Platform.formatterName of it; atn2 is added by hand.
		Object[] list = { new AlphanumericFormatter(), new HighlightFormatter(), new AttrValueFunction(), new PlatformFunction(), new SubstringFunction(), new WordWrapFormatter(), new RoundFunction() };
		for (int i = 0; i < list.length; i++) {
			functions.put(Platform.formatterName(list[i]), list[i]);
		}
		functions.put("atn2", new Atan2Function());
	}

	/** Feed lists by the attribute value (a feed's address) that names them. */
	public Hashtable feeds = new Hashtable();

	/**
	 * The attribute formatter of a name as a script writes it, read as
	 * StringUtil.normalizeFormatterName reads formatter names under the engine's API version.
	 */
	public ArrayFunction getArrayFunction(String name) throws ExecException
	{
		// StringUtil normalizes the name against the number Platform.toInt reads from
		// Session.API_VERSION after its first character, and the result is lowercased. Array and
		// value functions share one table.
		Object f = functions.get(StringUtil.normalizeFormatterName(name, Platform.toInt(Session.API_VERSION.substring(1), 2)).toLowerCase());
		// A missing name and a name bound to another kind both raise rsb:format.
		if (!(f instanceof ArrayFunction)) {
			throw new FeedException("rsb:format", "Unknown formatter " + name + ".");
		}
		return (ArrayFunction) f;
	}

	/** The item formatter of that name, as getArrayFunction finds formatters. */
	public ValueFunction getValueFunction(String name) throws ExecException
	{
		// Only lowercased here, without the normalization getArrayFunction applies.
		Object f = functions.get(name.toLowerCase());
		if (!(f instanceof ValueFunction)) {
			throw new FeedException("rsb:format", "Unknown item formatter " + name + ".");
		}
		return (ValueFunction) f;
	}

	/**
	 * Calls the public static method of that class and name that takes as many arguments as given
	 * (the last parameter may take the rest, as Java's "..."); a first parameter of type
	 * ScriptContext takes this context. Each text argument is converted to its parameter's type
	 * (String, a number, boolean), and the first method whose types take the texts is called.
	 */
	public Object callStatic(String cls, String fn, String[] args) throws Exception
	{
		// A null argument list counts as zero arguments.
		args = args == null ? new String[0] : args;
		java.lang.reflect.Method[] methods = Class.forName(cls).getMethods();
		for (int i = 0; i < methods.length; i++) {
			java.lang.reflect.Method m = methods[i];
			Class[] types = m.getParameterTypes();
			// A leading ScriptContext parameter receives this context and takes no text argument.
			int first = types.length > 0 && types[0] == ScriptContext.class ? 1 : 0;
			int fixed = types.length - first - (m.isVarArgs() ? 1 : 0);
			// Skips other names, instance methods, and argument counts that do not fit: exactly
			// fixed for plain methods, at least fixed for varargs ones. getMethods returns methods
			// in no set order, so when several overloads fit, which one wins is not fixed.
			if (!m.getName().equals(fn) || !java.lang.reflect.Modifier.isStatic(m.getModifiers()) || (m.isVarArgs() ? args.length < fixed : args.length != fixed)) {
				continue;
			}
			Object[] values = new Object[types.length];
			if (first == 1) values[0] = this;
			try {
				for (int p = 0; p < args.length; p++) {
					Class type = p < fixed ? types[first + p] : types[types.length - 1].getComponentType();
					Class box = java.lang.invoke.MethodType.methodType(type).wrap().returnType();
					// Parameters that accept a String get the text unchanged. Others get their
					// wrapper's valueOf on the trimmed text, so int " 42" becomes 42 and boolean
					// "yes" becomes false. Types without a static valueOf(String), such as char,
					// fail here.
					Object value = type.isAssignableFrom(String.class) ? args[p] : box.getMethod("valueOf", String.class).invoke(null, args[p].trim());
					if (p < fixed) {
						values[first + p] = value;
					} else {
						if (values[types.length - 1] == null) {
							// The varargs array is sized for all extra texts when the first one
							// arrives: 5 texts with 2 fixed give an array of 3.
							values[types.length - 1] = java.lang.reflect.Array.newInstance(type, args.length - fixed);
						}
						java.lang.reflect.Array.set(values[types.length - 1], p - fixed, value);
					}
				}
			} catch (Exception e) {
				continue; // another overload may take the text
			}
			// A varargs method called with no extra texts still needs an empty array.
			if (m.isVarArgs() && values[types.length - 1] == null) {
				values[types.length - 1] = java.lang.reflect.Array.newInstance(types[types.length - 1].getComponentType(), 0);
			}
			try {
				return m.invoke(null, values);
			} catch (java.lang.reflect.InvocationTargetException e) {
				// Exceptions from the called method surface unwrapped; an Error stays wrapped in
				// the InvocationTargetException.
				throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
			}
		}
		throw new FeedException("rsb:format", "No static method " + fn + " with " + args.length + " parameters in " + cls + ".");
	}

	public void invokeStatic(String cls, String fn, String[] args) throws Exception
	{
		// The result is discarded.
		callStatic(cls, fn, args);
	}

	/** The formatter of that name (see formatters). */
	public CustomFormatter getFormatter(String name) throws ExecException
	{
		// Looks up the shared static table by lowercased name; a miss raises rsb:call.
		CustomFormatter formatter = (CustomFormatter) formatters.get(name.toLowerCase());
		if (formatter == null) {
			throw new FeedException("rsb:call", "Unknown formatter " + name + ".");
		}
		return formatter;
	}

	/**
	 * A context of its own for a template or a script resource: its own items, the same
	 * settings; its rows go to the owner when it takes rows. The output is the first stream given,
	 * else this context's.
	 */
	public ScriptContext createChild(Object owner, OutputStream output, OutputStream errorOutput)
	{
		// Rows go to the owner only when it is a ResponseHandler, otherwise to this context's
		// handler.
		ScriptContext ctx = derive(owner instanceof ResponseHandler ? (ResponseHandler) owner : handler, operation, flags, null);
		// A fresh item table, so the child's items are its own while variables, settings and
		// stacks stay shared.
		ctx.items = new Hashtable();
		// Output falls back from output to errorOutput to this context's stream.
		ctx.output = output != null ? output : errorOutput != null ? errorOutput : this.output;
		ctx.errorOutput = errorOutput;
		// Must come after the new table is set, so that _input, _request and _settings are created
		// in it.
		ctx.initialize();
		return ctx;
	}

	/** Starts a child context: it reads its own _input. */
	public void initialize()
	{
		this.readNode = getItem("_input");
		this.params = getItem("_request");
		getItem("_settings");
	}

	public OutputStream getErrorOutput() { return errorOutput; }
	public void setErrorOutput(OutputStream errorOutput) { this.errorOutput = errorOutput; }
	public ItemNode getNode(String name) { return getItem(name); }

	/** A scratch item a resource hands its rows up in. */
	public ItemNode getInputNode() { return new ItemNode(); }

	/** What a resource run from here gets as its input: what this context reads. */
	public ItemNode getParameterNode() { return readNode; }
	public ItemNode getResultNode() { return mainNode; }
	public ItemNode getCurrentNode() { return readNode; }

	/** Makes the item the one this context reads, until rollback. */
	public void setCurrentNode(ItemNode item)
	{
		// Only the first call saves, so rollback returns to the item before the first
		// setCurrentNode: A, then B, then C, and rollback gives A. A second rollback does nothing.
		if (rollbackNode == null) {
			rollbackNode = readNode;
		}
		readNode = item;
	}

	public void rollback()
	{
		if (rollbackNode != null) {
			readNode = rollbackNode;
			rollbackNode = null;
		}
	}

	/** A script kept in a database under the path; none here (database:// runs them). */
	public String findStoredText(String path) { return null; }
	public ResourceRegistry getRegistry() { return ResourceRegistry.getInstance(); }

	/** A copy of this context for the same request (authorization scripts run in it). */
	public ScriptContext cloneWith(String url, ItemNode params, Object session)
	{
		// Reads this context's read item, with the given params and session; it has no handler, so
		// its rows are dropped.
		ScriptContext ctx = derive(null, operation, flags, readNode);
		ctx.params = params;
		ctx.session = session;
		return ctx;
	}

	public void beginOperation(int line) { setPosition(line); }
	public void push(Object script) { scripts.push(script); }
	/** The scripts running, innermost on top. */
	public Stack getScripts() { return scripts; }
	public void pop(Object script) { scripts.pop(); }
	public void recordException(Object script, ExecException e) { onError(script, e); }
	public void reportError(Object keyword, ExecException e) { onError(keyword, e); }
	public void enterNode(Object keyword) { enter(keyword); }
	public void exitNode(Object keyword) { leave(keyword); }

	/**
	 * Runs the operation with the input (or the arguments, or what this context reads); its rows go to the
	 * handler, or to this context's.
	 */
	public void invoke(String name, ItemNode in, ResponseHandler handler, ItemNode out, ItemNode arguments) throws ExecException
	{
		// When both are given, the arguments are merged into the result of ItemNode.copyOf, not
		// into in.
		if (in != null && arguments != null) {
			// the input with the request's parameters (ODataService hands on odata:*)
			in = ItemNode.copyOf(in, true);
			in.merge(arguments);
		}
		// Input falls back to arguments, then to this context's read item; the handler falls back
		// to this context's. No second output is passed, so the operation has no write item.
		invokeOperation(name, in != null ? in : arguments != null ? arguments : readNode, handler != null ? handler : this.handler, out, null);
	}

	public void invokeFile(FileOperation operation, ItemNode in, ResponseHandler handler, ItemNode out1, ItemNode out2) throws ExecException
	{
		invokeOperation(operation, in, handler != null ? handler : this.handler, out1, out2);
	}

	public ItemNode createItem() { return new ItemNode(); }
	public ItemNode createInput() { return new ItemNode(); }
	public ItemNode createOutput() { return new ItemNode(); }
	public void writeOutput(ItemNode row) throws ExecException { send(row); }

	/** Gives back the input set with setInput for a run of its own. */
	public void release() { this.readNode = getItem("_input"); }

	/**
	 * Runs an operation by name: a script file, an http(s) address, or a Java operation the
	 * class resolver or the function registry knows. Its rows go to the handler.
	 */
	public void invokeOperation(String name, ItemNode in, ResponseHandler handler, ItemNode out1, ItemNode out2) throws ExecException
	{
		// Relative names resolve against the innermost script path, if any.
		String base = pathStack.isEmpty() ? null : (String) pathStack.peek();
		Resource res = StringUtil.resolveOperation(this, base, name);
		// The child starts with flags 0 and, with no handler given, drops its rows.
		ScriptContext ctx = derive(handler, name, 0, in);
		if (out1 != null) {
			// Without out1 the child keeps the fresh root item derive gave it; out2 always
			// replaces the inherited write item, null included.
			ctx.mainNode = out1;
		}
		ctx.writeNode = out2;
		// The operation name stays on the shared stack while it runs; the finally pops it even
		// when the run throws.
		operationStack.push(name);
		try {
			res.execute(ctx);
		} finally {
			operationStack.pop();
		}
	}

	public void invokeOperation(FileOperation operation, ItemNode in, ResponseHandler handler, ItemNode out1, ItemNode out2) throws ExecException
	{
		// Named by the operation's class; unlike the String form, a null handler falls back to
		// this context's.
		ScriptContext ctx = derive(handler == null ? this.handler : handler, operation.getClass().getName(), 0, in);
		if (out1 != null) {
			ctx.mainNode = out1;
		}
		ctx.writeNode = out2;
		operationStack.push(ctx.operation);
		try {
			// The operation sees the child only through a ScriptOperations wrapper.
			operation.execute(new ScriptOperations(ctx));
		} finally {
			operationStack.pop();
		}
	}

	public void invokeOperation(String name, ItemNode in, RequestDispatcher dispatcher, ItemNode out1, ItemNode out2) throws ExecException
	{
		// A null dispatcher means no handler, so rows are dropped.
		invokeOperation(name, in, dispatcher == null ? null : new ResultCallbackWrapper(dispatcher), out1, out2);
	}

	/** Runs the call and returns its rows. */
	public Vector executeOperation(OperationCall call, ItemNode in, ItemNode out, ItemNode write) throws ExecException
	{
		final Vector rows = new Vector();
		ResponseHandler collect = new ResponseHandler() {
			// Each row is stored through ItemNode.copyOf, not as the handler got it.
			public void onResponse(ScriptContext ctx, ItemNode row) { rows.add(ItemNode.copyOf(row, true)); }
		};
		// operationRef, when set, is used in place of operationName.
		if (call.operationRef != null) {
			invokeOperation(call.operationRef, in, collect, out, write);
		} else {
			invokeOperation(call.operationName, in, collect, out, write);
		}
		return rows;
	}

	/** A Java operation by name, from the class resolver or the function registry. */
	public FileOperation findOperation(String name) throws ExecException
	{
		if (classResolver != null) {
			// The resolver's answer counts only when it is a FileOperation; otherwise the name is
			// tried as a class.
			Object op = classResolver.createInstance(name);
			if (op instanceof FileOperation) {
				return (FileOperation) op;
			}
		}
		try {
			Object op = Class.forName(name).getDeclaredConstructor().newInstance();
			return op instanceof FileOperation ? (FileOperation) op : null;
		} catch (Exception e) {
			// A missing class and a missing or failing no-argument constructor all give null, as
			// does a class of another kind.
			return null;
		}
	}

	/** A script file's path when it exists, else null. */
	public String findSource(String path)
	{
		// Only an existing regular file counts, so a directory gives null; a relative path
		// resolves against the working directory.
		return path != null && new java.io.File(path).isFile() ? path : null;
	}

	/**
	 * The services of the run: "file.service" reads files, "log.service" is the session log,
	 * "language.service" hands out the run's items as sections (e.g. "_settings").
	 */
	public Object getService(String name)
	{
		if ("language.service".equals(name)) {
			// Each section name maps to its item through getItem, so asking for an unknown section
			// creates it.
			return (InvokeContext) section -> new LogRequestCallback(getItem(section));
		}
		// file.service gives a new FileSystem on each call, and log.service gives the log, null
		// when none was set; other names give null.
		return "file.service".equals(name) ? new FileSystem(this) : "log.service".equals(name) ? log : null;
	}

	/**
	 * Parses the script text and returns the source its keywords generate: the compiled form,
	 * or plain Java or C# when the query names "java" or "csharp".
	 */
	public String compile(String code, String path, String query) throws ExecException
	{
		ExecOperation script = new ExecOperation(path);
		script.parse(null, null, code, null, null);
		String language = query == null ? "" : query.toLowerCase();
		// Chosen by substring, with csharp tested first. "csharp" gives C#, and any text
		// containing "java" gives Java. A null query or any other text gives the compiled form.
		Generator writer = language.indexOf("csharp") >= 0 ? new CSharpWriter() : language.indexOf("java") >= 0 ? new JavaWriter() : new CodeWriter();
		script.generate(writer);
		return writer.toString();
	}
}
