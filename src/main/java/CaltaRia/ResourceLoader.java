package CaltaRia;

import java.io.File;
import java.io.OutputStream;
import java.util.Vector;

public class ResourceLoader implements ResponseHandler, ExecutableResource {
	protected Resource delegate;
	private String path = null;
	private ResponseHandler parentLoader = null;
	private ScriptContext context = null;
	private ItemNode params = null;
	private ItemNode results = null;
	private ItemNode input = null;
    private boolean needsRollback = false;
    /**
     * Holds the path after the scheme prefix, still carrying its query string; resolve parses it
     * again with new parameters.
     */
    private String location = "";

	/**
	 * Collects copies of the results and output nodes from one execute call, written to the module
	 * cache afterwards.
	 */
	protected Vector messages = new Vector();
	protected ItemNode variables = new ItemNode();
	
	public ResourceLoader(ScriptContext context, String rawPath, String parseTemplate) throws ExecException {
	    boolean isResource = false, isJar = false;
	    boolean isCompiled = false, isDatabase = false;
	    boolean isTemplate = false;

		if (rawPath.startsWith("resource://")) {
		    // Load a standard resource
		    location = rawPath.substring("resource://".length());
		    isResource = true;
		} else if (rawPath.startsWith("jar://")) {
		    // Load a jar based resource
		    location = rawPath.substring("jar://".length());
		    isJar = true;
		} else if (rawPath.startsWith("compiled://")) {
		    location = rawPath.substring("compiled://".length());
		    isCompiled = true;
		} else if (rawPath.startsWith("database://")) {
		    location = rawPath.substring("database://".length());
		    isDatabase = true;
		} else if (rawPath.startsWith("template://")) {
		    location = rawPath.substring("template://".length());
		    isTemplate = true;
		} else {
		    location = rawPath;
		}
		
        // Parse out the query parameters of the path
        path = StringUtil.parseQueryParams(location, variables);
		
		if (!isTemplate && path != null && path.endsWith(".xlsx")) {
            isTemplate = true;
		}
		
		if (isCompiled) {
	        // Load a compiled resource
	        delegate = new CompiledResource(path, parseTemplate);
		} else if (isDatabase) {
		    // Load the object from the database
	        delegate = new TextResource(null);
	        TextResource resources = (TextResource)delegate;
            // The script is read by its path; its query string is the script's input.
            resources.setSource(null, path, StringUtil.executeDatabaseScript(context, path), null, null);
		} else if (isTemplate) {
	        // Load the source template
	        TemplateResource resources = new TemplateResource(path, parseTemplate);
	        resources.prepare();
	        delegate = resources;
		} else if (isJar) {
	        // Load text from a resource in the jar
	        delegate = new TextResource(null);
	        TextResource resources = (TextResource)delegate;
	        resources.trackChanges = false;
            resources.setSource(null, path, StringUtil.readResourceText(path), null, null);
		} else if (isResource) {
		    // Find the resource from the included resources
	        delegate = new TextResource(null);
	        TextResource resources = (TextResource)delegate;
            resources.setSource(null, path, StringUtil.lookupResource(path), null, null);
		} else {
		    // Plain paths are tried in this order: text stored in the context, an existing file, a
		    // compiled type registered under the path's namespace and simple name, then a
		    // file-system load.
		    String storedText = context == null ? null : context.findStoredText(path);
		    if (storedText != null) {
	            File f = new File(path);
	            // Stored text gets the path's parent directory as its load path; the other
	            // TextResource sources here pass null for it.
	            final String loadPath = f.getParent();
                delegate = new TextResource(null);
                TextResource resources = (TextResource)delegate;
                resources.setSource(loadPath, path, storedText, null, null);
            }
            // Load the object in the file system
            else if (new File(path).exists()) {
                delegate = StringUtil.isEmpty(parseTemplate) ? new TextResource(path) : new TextResource(path, parseTemplate);
                TextResource resources = (TextResource)delegate;
                resources.load();
            } else {
                // Search the built-in path if possible
                String newPath = StringUtil.stripBasePath(path);
                if (context != null && context.getRegistry().lookup(Generatable.getNamespace(newPath) + "." + Generatable.getSimpleName(newPath), 5) != null) {
                    delegate = new CompiledResource(newPath, parseTemplate);
                } else {
                    // Load a resource from the file system
                    delegate = StringUtil.isEmpty(parseTemplate) ? new TextResource(path) : new TextResource(path, parseTemplate);
                    TextResource resources = (TextResource)delegate;
                    resources.load();
                }
            }
		}
	}
	
	public ResourceLoader(ScriptContext context, String rawPath) throws ExecException {
	    this(context, rawPath, null);
	}
	
	@Override
	public void resolve(String queryParams) {
	    // Replaces variables instead of merging, so parameters from the constructor or an earlier
	    // resolve are dropped, and the new query string is appended to the original location.
	    variables = new ItemNode();
        StringUtil.parseQueryParams(location + queryParams, variables);
	}
	
	@Override
	public void execute(ScriptContext context, boolean isChildContext) throws ExecException {
		// A compiled delegate is compiled before its module is read below.
		initIfNeeded(context);
		OutputStream output = null, errorOutput = null;
		this.input = context.getInputNode();
		this.params = context.getParameterNode();
		this.parentLoader = context.getResponseHandler();
		this.results = context.getResultNode();
		this.context = context;
		// The module stays pushed for the duration of the call and is popped in the finally block
		// even when execution fails.
		this.context.state.resourceStack.push(delegate.getModule());
		// Only a child-context call passes the parent's output streams; otherwise the child is
		// created with null streams.
		if (isChildContext) {
			output = context.output;
			errorOutput = context.getErrorOutput();
		}
		
		ScriptContext child = this.context.createChild(this, output, errorOutput);
		// The child shares the same state object, so the resource stack and namespace list are
		// common to both.
		child.state = this.context.state;
	        
        // Share variables
        for (int a = 0; a < child.state.namespaces.size(); a++) {
            // Only namespaces in the shared list that have a value in the parent are copied into
            // the child.
            final String namespace = (String) this.context.state.namespaces.get(a);
            if (this.context.variables.get(namespace) != null) {
                child.variables.put(namespace, this.context.variables.get(namespace));
            }
        }
        
        // Add the query string parameters as input
        ItemNode parentInput = child.getNode("_input");
        // Query variables are merged first, then the parent's parameter node, both into the
        // child's _input node.
        parentInput.merge(variables);
        parentInput.merge(this.params);
        
		child.initialize();
        child.settings = context.settings;
		// Reset on each call so cached messages from one run never mix with the next.
		messages = new Vector();
		try {
			delegate.execute(child);
			// Messages exist only if handleOutput recorded them during this run, and they are
			// written to the module cache only when execution did not throw.
			if (messages != null && messages.size() > 0) {
				delegate.getModule().getCache().writeCachedVector(context, messages);
			}
		} finally {
		    // handleOutput sets this flag and this class never resets it, so after any output
		    // every later execute on this object also rolls back.
		    if (this.needsRollback) {
		        this.context.rollback();
		    }
		    this.context.state.resourceStack.pop();
			if (isChildContext) {
				context.output = child.output;
            	context.setErrorOutput(child.getErrorOutput());
			}
		}
	}
	
	@Override
	public void handleOutput(ScriptContext rc, ItemNode node) throws ExecException {
	    // Text is cleared before the copy and again after forwarding, so the parent handler sees
	    // the node's content only during the call.
	    this.input.setText((String)null);
		this.input.copyFrom(node, false);
		ItemNode currentNode = rc.getCurrentNode();
		ItemNode resultNode = rc.getResultNode();
		// When results live in a separate node, they are merged into the current node before it
		// becomes the parent's current node.
		if (currentNode != resultNode) {
			currentNode.merge(resultNode);
		}
		this.context.setCurrentNode(currentNode);
		this.needsRollback = true;
		parentLoader.handleOutput(this.context, this.input);
		this.input.setText((String)null);
		if (delegate.getModule() != null && delegate.getModule().getCache() != null) {
		    CacheElement cache = delegate.getModule().getCache();
		    // Recording happens only while the cache is unwritten and in direct mode; the first
		    // entry is a snapshot of the results node, followed by one copy per output node.
		    if (!cache.isCacheWritten() && cache.useDirectCache) {
		        if (messages.size() == 0) {
		            messages.add(ItemNode.copyOf(results, false));
		        }
		        messages.add(ItemNode.copyOf(node, false));
		    }
		}
	}
	
	@Override
	public OperationHandler fetchResult(ScriptContext rc) throws ExecException {
		initIfNeeded(rc);
		return delegate.getModule().getHandler();
	}
	
	private void initIfNeeded(ScriptContext rc) throws ExecException {
		if (delegate instanceof CompiledResource) {
			CompiledResource compiled = (CompiledResource)delegate;
			if (!compiled.isCompiled()) {
				compiled.compile(rc);
			}
		}
	}
}
