/*
 * Runs a script "call" element: it invokes a named operation and runs the element's body once for
 * each row the operation hands back. The first constructor turns the element's attributes into
 * ScriptParam fields and checks them; setup then evaluates them on every run, fills a RequestInfo,
 * registers this object as the context's response handler and pushes the input, output and meta
 * items. The operation calls onResponse for each row, which goes through processItem (page window,
 * feed caching) into processRow (first handler, separator, children, formatted output, finally
 * block). After the operation, executeOperation runs the last or else handler and saves any cached
 * feed, and its outer finally pops what setup pushed and restores the auth token and the
 * variables. Errors pass through handleError (the onError hook, then the registered exception
 * handlers), and writeCode emits the call as source for several generator types.
 */
package CaltaRia;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class CallKeyword implements Executable, ResponseHandler, Connectable
{
      private static final String separatorParam = "_separator";
      protected static final int DEFAULT_PAGE_SIZE = 10;
      /**
       * Tag names this keyword answers to; the constructor resolves the one the element used, and
       * that name prefixes every error and saved-item label through getName.
       */
      static final KeywordTable CALL_NAMES;              
      private String name = null;
      protected String metaFeedName = null;
      protected String outputFeedName = null;
     
      protected ScriptParam authType = null; 
      protected Vector exceptionHandlers;
      protected FinallyElement finallyBlock = null;
      private boolean debug = false;
      public String feed = null;
      /**
       * Once true, processItem stops caching rows into savedFeed and passes them on to processRow;
       * executeOperation sets it just before it replays the output feed.
       */
      protected boolean feedWritten = false;
      protected ScriptParam returnParam;
      protected Executable elseNode= null;
      protected ScriptParam pageParam;
      protected ScriptParam pageSizeParam;
      /**
       * Set by any row that reaches processItem, including rows dropped by the page window, and
       * reset in setup; after the operation it chooses between the last handler and the else
       * handler.
       */
      protected boolean processed;
      /**
       * False until the first row reaches processRow; while false, that row runs the first handler
       * and gets an empty separator.
       */
      protected boolean started = false;
      protected String feedName = null; 
      protected FirstHandler firstNode = null;
      protected CustomFormatter formatter = null; 
      protected ScriptParam formatParam = null;  
      protected boolean skipOperation = false; 
      protected ItemNode inputReference;
      protected ScriptParam inParam;
      /** The context of the script the call stands in: its rows run the body there. */
      private ScriptContext callContext;

      @Override
      public void onResponse(ScriptContext context, ItemNode row) throws ExecException
      {
        // The context captured in setup wins, so rows always run in the context the call itself
        // was executed in; the passed context is used only if setup has not run.
        processItem(callContext != null ? callContext : context, row);
      }
      /**
       * One-based count of rows received in the current run, reset in setup; rows outside the page
       * window are counted too, so the window is measured against every row the operation returns.
       */
      protected int itemCount = 0;
      protected LastHandler lastNode = null;
      protected int scope = 1;
      /**
       * Holds the call's own attributes (_op, _separator and, when feature 10 is on, _index);
       * setup merges it into the output feed and processRow merges it into every row.
       */
      protected ItemNode magicAttrs = new ItemNode("rsb:call magicattrs", false, false);
      public String metaName = "_meta";
      protected ItemNode metaFeed;
      protected ScriptParam metaParam;
      
      protected ScriptParam httpMethodParam;
      protected ScriptNode el;
      protected ItemNode metaValue;
      protected ItemNode itemValue;
      protected ItemNode outputFeed;
      protected ScriptParam itemParam;
      public Operation operation = null;
      protected String operationKey = null;
      public ScriptParam opParam;
      protected ScriptParam httpHeadersParam;
      public String outName = "_out";
      /**
       * Page number and page size used by the window test in processItem; pageLimit stays -1 until
       * setup assigns it from the page or pagesize attribute.
       */
      protected int currentPage = 1;
      protected int pageLimit = -1; 
      protected boolean paging = false;
      protected ScriptParam passwordParam;
      /**
       * Each flag is set in setup only after its push succeeds, so the outer finally in
       * executeOperation pops only what was really pushed, even when setup throws partway through.
       */
      protected boolean handlerRegistered;
      protected boolean inputPushed;
      protected boolean metaPushed;
      protected boolean outputPushed;
      protected OutputStream output = null;
      /**
       * Copies of the rows kept for the feed cache; index 0 always holds a copy of the meta item,
       * and the rows follow in arrival order.
       */
      protected Vector savedFeed = null;
      /**
       * Key under which savedFeed is stored in context.feedCache and which is recorded in the
       * _feeds item; built in setup from the feed name, the operation and the request parameters.
       */
      protected String cacheKey = null; 
      protected ScriptParam userParam;
      protected ScriptParam authTokenParam;
      /**
       * Auth token the context held before this call; restored unconditionally at the end of
       * executeOperation, because setup may overwrite it.
       */
      private String previousGroup = null;
      /**
       * Reused on every run; setup clears operationName first, so the cleanup calls
       * clearRequestInfo only when setup reached the point of filling it in.
       */
      private RequestInfo requestInfo = new RequestInfo();
      private ScriptParam separatorParam2 = null;
      private String ignorePrefix;
      private String namespace = null;
      private String basePath = null;
      private ScriptParam proxyHostParam = null;
      private ScriptParam proxyPortParam = null;
      private ScriptParam proxyUserParam = null;
      private ScriptParam proxyPasswordParam = null;
      private ScriptParam proxyAuthTypeParam = null;
      private ScriptParam proxySslTypeParam = null;
      private ScriptParam sslProtocolsParam = null;
      
      
      static {
    	  CALL_NAMES = new KeywordTable ("call", "rsb:call", "api:call", "arc:call");
      }
      
      /**
       * Parses the element's attributes once, at script load time: literal values of authtype,
       * proxyAuthType and proxySSLType are validated here, while expressions are kept as
       * ScriptParams and checked again in setup when they are evaluated.
       */
      public CallKeyword(ScriptNode el) throws ParseException
      {
		this.processed =false;
		this.el = el;
		this.name = CALL_NAMES.resolveName(el);
    	scope = this.el.scope;
    	namespace = this.el.settings.namespace;;
    	basePath = this.el.settings.basePath;
    	int i = 0;
    	String namef = "";
    	exceptionHandlers = new Vector();
    	metaParam = new ScriptParam("_meta", this.el);
		Enumeration e = el.attributes.elements();
		
		while(e.hasMoreElements()){
			XmlAttribute attr = (XmlAttribute)e.nextElement();
			namef = attr.getName();
	        String val = attr.getValue();
			// An attribute with an empty value is skipped entirely, so it behaves exactly as if it
			// were absent, including for the required-op check below.
			if (!StringUtil.isEmpty(val)) {
				String key = StringUtil.normalizeKey(namef);
				// Matched on the normalized name by prefix, so any attribute whose normalized name
				// begins with "op" sets the operation.
				if (key.startsWith("op")) 
				{
					opParam = new ScriptParam(val, this.el);
				}
				else if (namef.equalsIgnoreCase("in") || namef.equalsIgnoreCase("input"))
				{
					inParam = new ScriptParam(val, this.el);
				}
				else if (namef.equalsIgnoreCase("out") || namef.equalsIgnoreCase("output"))
				{
					itemParam = new ScriptParam(val, this.el);
				}
				else if (namef.equalsIgnoreCase("meta"))
				{
					metaParam = new ScriptParam(val, this.el);
				}
				else if ((namef.equalsIgnoreCase("return")) || (namef.equalsIgnoreCase("diff")))
				{
					returnParam = new ScriptParam(val, this.el);
				}
				else if (namef.equalsIgnoreCase("format"))
				{
					this.formatParam = new ScriptParam(val, this.el);
				}
				else if ((namef.equalsIgnoreCase("cache")) || (namef.equalsIgnoreCase("save")))
				{
					// The feed name must be a plain, valid item reference; anything dynamic or
					// invalid fails the parse here instead of at run time.
					Match match = StringUtil.parseItemRef(val);
					if (match != null && !match.invalid && !match.dynamic) {
						feedName = match.name;
					} else
						throw new ParseException(getName(), "Invalid attribute name in feed parameter of " + getName() + " Name used :" + feedName, this.el);
				} else
				if (namef.equalsIgnoreCase("page"))
				{
					pageParam = new ScriptParam(val, this.el);
				}

				else if (namef.equalsIgnoreCase("ignoreprefix"))
				{
					ignorePrefix = val;
				}
				else if (namef.equalsIgnoreCase("user"))
					userParam = new ScriptParam(val, this.el);
				else if (namef.equalsIgnoreCase("authtoken"))
				{
					authTokenParam = new ScriptParam(val, this.el);
				}
				else if (namef.equalsIgnoreCase("httpMethod"))
				{
					httpMethodParam = new ScriptParam(val, this.el);
				}
				else if (namef.equalsIgnoreCase("password"))
				{
					passwordParam = new ScriptParam(val, this.el);
				}
				else if (namef.startsWith("sep"))
				{
					separatorParam2 = new ScriptParam(val, this.el);
				}
				else if (namef.equalsIgnoreCase("http_headers"))
				{
					httpHeadersParam = new ScriptParam(val, this.el);
				}
				else if (namef.equalsIgnoreCase("authtype"))
				{
					authType = new ScriptParam(val, this.el);
					// Literal values are limited to basic or digest; an expression passes here and
					// is checked by setup once its value is known.
					if ((authType!=null) && !authType.isExpression())
					{
						if (!val.equalsIgnoreCase("basic")){
					    if (val.equalsIgnoreCase("digest"))
							;
					    else throw new ParseException("http:auth", "Only 'basic' and 'digest' authentication schemes are supported in this version.", this.el);
						}
					}
				}
				else if (namef.equalsIgnoreCase("pagesize"))
				{
					pageSizeParam = new ScriptParam(val, this.el);
				}
				else if (namef.equalsIgnoreCase("item"))
				{
				    // item is shorthand that makes one item both the input and the output, so it
				    // cannot be combined with in or out that were already read.
				    if ((inParam != null)  || (itemParam != null))
				    	{
				    	  throw new ParseException(getName(), "Either parameters in & out or parameter item can be specified, not both.", this.el);
				    	}
				    inParam = new ScriptParam(val, this.el);
				    itemParam = new ScriptParam(val, this.el);
				}
				else if (namef.equalsIgnoreCase("proxyHost"))
				{ 
				  proxyHostParam = new ScriptParam(val, this.el);
				}  
				else if (namef.equalsIgnoreCase("proxyPort"))
				{ 
					proxyPortParam = new ScriptParam(val, this.el);
				}  
				else if (namef.equalsIgnoreCase("proxyuser"))
				{ 
					proxyUserParam = new ScriptParam(val, this.el);
				}  
				else if (namef.equalsIgnoreCase("proxyPassword"))
				{ 
					proxyPasswordParam = new ScriptParam(val, this.el);
				}  
				else if (namef.equalsIgnoreCase("proxyAuthType"))
				{ 
					proxyAuthTypeParam = new ScriptParam(val, this.el);
					if (!proxyAuthTypeParam.isExpression())
					{
						if (!val.equalsIgnoreCase("basic")){
					    if (val.equalsIgnoreCase("digest"))
							;
					    else throw new ParseException("proxy:auth", "Only 'basic' and 'digest' authentication schemes are supported in this version.", this.el);
						}
					}
				}
				else if (namef.equalsIgnoreCase("proxySSLType"))
				{ 
					proxySslTypeParam = new ScriptParam(val, this.el);
					String proxySslType = StringUtil.normalizeKey(val);
					if (!proxySslTypeParam.isExpression())
					{
						if (!proxySslType.startsWith("auto")){
							 if (!proxySslType.startsWith("always"))
								  if (!proxySslType.startsWith("never"))
								     if (proxySslType.startsWith("tunnel"))
								    	 ;
								     else  throw new ParseException("proxy:ssl", "Only 'automatic', 'always', 'never' and 'tunnel' proxy types are supported in this version.", this.el);
						}
					}
				}
				else if (namef.equalsIgnoreCase("sslEnabledProtocols"))
				{ 
					sslProtocolsParam = new ScriptParam(val, this.el);
				}  
				else
					throw new ParseException(getName(), "Unknown keyword parameter " + namef + ".", this.el);
			}
			i++;
		}
		// Every call needs an operation; setup evaluates opParam without a null check and relies
		// on this rule.
		if ((operation == null) && (opParam == null))
		{
			throw new ParseException(getName(), "The parameter op must be specified.", this.el);
		}
		// httpMethod needs an input item to send, so it is rejected without in or item.
		if ((httpMethodParam != null) && (inParam == null))
		{
			throw new ParseException("http:method", "Input item (parameter in) must be specified when HttpMethod parameter is used. ", this.el);
		}
		// user, password and authtype must be given together: the test fails when at least one is
		// present but not all three are.
		if (((userParam!=null || passwordParam!=null) || (authType!=null)) &&
				((userParam==null || passwordParam==null) || (authType==null)))
		{
			throw new ParseException("http:auth", "All the parameters 'user', 'password' and 'auth' are required for http authentication.", this.el);
		}
        // The same all-or-nothing rule applies to proxy credentials: proxyuser, proxyPassword and
        // proxyAuthType.
        if (((proxyUserParam!=null || proxyPasswordParam!=null) || (proxyAuthTypeParam!=null)) &&
        		((proxyUserParam==null || proxyPasswordParam==null) || (proxyAuthTypeParam==null)))
		{
			throw new ParseException("proxy:auth", "All the parameters 'proxyuser', 'password' and 'proxyauth' are required for proxy authentication.", this.el);
		}
        
      }
      
	  /**
	   * Appends a copy of the current row to savedFeed, but only while a feed is being cached (a
	   * feed name, or paging with the operation not skipped) and before the feed has been
	   * replayed.
	   */
	  protected void saveFeed(ScriptContext context)
      throws FeedException
    {
      if (!(((this.feedName != null) || ((this.paging) && (!this.skipOperation))) && 
        (!this.feedWritten))) {
    	  return;  
      }
      // The first row saved in a run is preceded by a copy of the meta item, which puts the meta
      // at index 0 of the cached feed.
      if (this.savedFeed.size() == 0) {
        ItemNode val = null;
		try
        {
          val = new ItemNode(getName() + " saved feed - meta");
          val.copyFrom(context.getMetaItem(), false);
          this.savedFeed.add(0, val);
        }
        finally{}
      }
      try
      {
    	ItemNode val = null;
        val = new ItemNode(getName() + " saved_feed");
        val.copyFrom(context.getCurrentItem(), false);
        this.savedFeed.add(val);
      }
      catch (Exception e)
      {		}
    }
      
      public void setDebug(boolean newValue)
      {
        this.debug = newValue;
      }

      public boolean isDebug()
      {
        return this.debug;
      }

      public void attachChild(ScriptNode child)
      {
        this.el.attachChild(child);
      }

      /**
       * Writes the formatter's per-call output from the meta item before any row arrives; it does
       * nothing without both a formatter and an output stream.
       */
      protected void writeFormattedItem(ScriptContext context)
      throws FeedException
    {
      if (this.formatter == null)
        return;
      if (this.output == null)
        return;
      ItemNode row = context.getMetaItem();
      // The operation name is added to the meta item only for the duration of this format call;
      // the finally removes it again so it does not leak into later rows or the meta seen by the
      // body.
      row.set("operation", this.magicAttrs.lookup("_op", true));
      try {
        String str = this.formatter.format(new LogRequestCallback(context.getMetaItem()), null);
        if (!(StringUtil.isEmpty(str)))
        {
          this.output.write(Tokenizer.toBytes(str));
        }
      }
      catch (IOException e)
      {
        throw new FeedException(getName(), "Could not write the formatted output as RSBTemplate response. The write failed becasue of the following error. " + ExceptionFormatter.format(e));
      }
      finally
      {
        row.putVector("operation", null);
      }
    }

    /**
     * Writes the formatter's whole-feed output once, after the operation has finished; it is
     * called from a finally, so it also runs when the operation failed.
     */
    protected void writeFormattedOutput()
      throws FeedException
    {
      if (this.formatter == null) return;
      if (this.output == null) return;
      try
      {
        String res = this.formatter.formatFeed();
        if (!(StringUtil.isEmpty(res)))
        {
          this.output.write(Tokenizer.toBytes(res));
        }
      }
      catch (IOException e)
      {
        throw new FeedException(getName(), "Unable to write feed formatter output to template stream.");
      }
    }
    
      /**
       * The scope level is set before the node is entered, and the node is always exited; a
       * FeedException is reported to the context and then rethrown.
       */
      @Override
      public void execute(ScriptContext context)
          throws FeedException
        {
          context.setScopeLevel(this.scope);
          context.enterNode(this);
          try {
            executeOperation(this, context);
          }
          catch (FeedException exr) {
            context.reportError(this, exr);
            throw exr;
          }
          finally
          {
            context.exitNode(this);
          }
        }

      /**
       * Static driver for one run of the call: setup, the pre-row formatter output, the operation
       * itself, then the post-processing and cleanup in nested finally blocks, so the context is
       * restored even when any step throws.
       */
      public static void executeOperation(CallKeyword caller, ScriptContext context) throws FeedException
      {
        boolean caughtEx = false;
        try {
          caller.setup(context);
          caller.writeFormattedItem(context);
          try
          {
            try
            {
              // With a return attribute, pages come from the page fetcher instead of from
              // executing the operation.
              if (caller.returnParam != null)
              {
                caller.fetchPages(context);
              }
              else {
                if (caller.paging) {
                  caller.onFeedStart(context);
                }
                // skipOperation lets a subclass bypass the operation call while still getting
                // setup, handlers and cleanup.
                if (!(caller.skipOperation))
                  caller.operation.execute(context, false);
              }
            } catch (EndOfData eoe) {
            } catch (FeedException exr) {
              // handleError returns false when the error stays unhandled. If a handler itself
              // threw, that exception is left in replacement[0] and is thrown instead of the
              // original.
              FeedException[] replacement = { null };
              caughtEx = !caller.handleError(exr, context, replacement);
              if (caughtEx)
              {
                if (replacement[0] == null) throw exr;
                throw replacement[0];
              }
            } catch (Exception ex) {
              // Covers any other exception from the operation; a FeedException rethrown by the
              // clause above is not caught here, because sibling catch clauses never see each
              // other's throws.
              String op = caller.magicAttrs.lookup("_op", true);
              String opText;
              if (op == null) {
                opText = "";
              } else {
                opText = op + " ";
              }
              throw new ParseException(caller.getName(), "Operation " + opText + "failed with the error: " + ExceptionFormatter.format(ex), caller.el);
            }
          }
          finally
          {
            // Runs whether or not the operation succeeded; caughtEx is true only when an error was
            // left unhandled, and then the last and else handlers and the feed save are skipped.
            caller.writeFormattedOutput();
            try
            {
              if (!(caughtEx)) {
                // processed is tested twice so exactly one of the two handlers runs: last when at
                // least one row arrived, else when none did.
                if (caller.processed)
                  caller.execLast(context);
                if (!(caller.processed))
                  caller.execElse(context);
              }
            } 
            catch (FeedException exr) {
              FeedException[] replacement = { null };
              caughtEx = !caller.handleError(exr, context, replacement);
              if (caughtEx)
              {
                if (replacement[0] == null) throw exr;
                throw replacement[0];
              }
            }
            finally {
              // The feed is cached only when no unhandled error occurred, so a failed run never
              // replaces a cache entry.
              if (
                (!(caughtEx)) && 
                ((caller.feedName != null) || ((caller.paging) && (!(caller.skipOperation)))))
              {
                caller.saveFeedState(context);
              }

              // With feed set, rows were only cached during the run; the cache key goes into the
              // call's attributes, feedWritten lets processItem pass the next row to processRow,
              // and the output feed is then run through the body as a single row.
              if (caller.feed != null) {
                caller.magicAttrs.put(caller.feed, caller.cacheKey);
                caller.feedWritten = true;
                caller.processItem(context, caller.outputFeed);
              }
            }
          }
        }
        finally
        {
          // Undoes setup in reverse: handler, input, output, the temporary _out and _meta
          // variables, then the meta item, each guarded by the flag setup set.
          if (caller.handlerRegistered)
            context.popCallback();
          if (caller.inputPushed) context.popInput();
          if (caller.outputPushed) context.popOutput();

          if (caller.outputFeedName != null)
            context.getVariables().remove(caller.outputFeedName);

          if (caller.metaFeedName != null)
            context.getVariables().remove(caller.metaFeedName);

          if (caller.metaPushed) context.popMeta();

          // Restores the token captured in setup, because setup overwrites
          // context.options.authToken when authtoken is given.
          context.options.authToken = caller.previousGroup;
          if (caller.requestInfo.operationName != null)
          {
            context.clearRequestInfo(caller.requestInfo);
          }
          // setup pointed the out and meta variables at the call's own output and meta feeds;
          // these two blocks put the original items back under the same names.
          if ((caller.itemParam != null) && (caller.itemValue != null))
          {
            String key = StringUtil.normalizeItemName(caller.itemParam.evaluate(context));

            context.getVariables().put(key, caller.itemValue);
          }

          if ((caller.metaParam != null) && (caller.metaValue != null))
          {
            String key = StringUtil.normalizeItemName(caller.metaParam.evaluate(context));

            context.getVariables().put(key, caller.metaValue);
          }
        }
      }
    
      /**
       * Runs the first handler, if registered; processRow calls it only before the first row.
       */
      protected void execFirst(ScriptContext context)
      throws FeedException
    {
      if (this.firstNode != null)
        this.firstNode.execute(context);
    }

    /**
     * Runs the last handler, if registered; called after the operation only when at least one row
     * arrived.
     */
    protected void execLast(ScriptContext context)
      throws FeedException
    {
      if (this.lastNode != null)
        this.lastNode.execute(context);
    }

    /**
     * Runs the else handler, if registered; called after the operation only when no row arrived.
     */
    protected void execElse(ScriptContext context)
      throws FeedException
    {
      if (this.elseNode != null)
        this.elseNode.execute(context);
    }

    /**
     * Runs the executable of each remaining child element in document order; children claimed by
     * registerChild were detached and are not seen here. In debug mode the current row is also
     * kept as a saved item after the body has run.
     */
    protected void execChildren(ScriptContext context)
      throws FeedException
    {
      if (this.el != null) {
        Vector children = this.el.getChildren();
        for (int i = 0; i < children.size(); ++i) {
          ScriptNode child = (ScriptNode)children.get(i);
          Executable imp = (Executable)child.executable;
          if (imp != null) {
            imp.execute(context);
          }
        }
      }
      if (this.debug)
        context.addSavedItem(context.getCurrentItem());
    }

      /**
       * Entry point for every row, from onResponse and from the feed replay in executeOperation;
       * it counts the row, applies the page window, then either caches the row or runs the body
       * for it.
       */
      @Override
      public void processItem(ScriptContext context, ItemNode val)
		  throws FeedException
		{
		  this.itemCount += 1;
		  this.processed = true;
		  if (this.paging)
		  {
		    // Keeps rows numbered (currentPage - 1) * pageLimit + 1 through currentPage *
		    // pageLimit; with page 2 and size 10, itemCount 11 to 20 pass and rows 1 to 10 and 21
		    // onward return here.
		    if ((this.itemCount <= (this.currentPage - 1) * this.pageLimit) || (this.itemCount > this.currentPage * this.pageLimit))
		    {
		      return;
		    }
		  }
		  if (val == null)
		  {
		    return;
		  }
        	  // While a feed is pending, rows are only saved to the cache; the body runs for them
        	  // later, when executeOperation replays the output feed.
        	  if (this.feed != null) {
    		    if (!(this.feedWritten)) {
    		      saveFeed(context);
    		      return;
    		    }
    		  }
    	if( val != null) {  
    		processRow(context, val);
    	  }
		}

		/**
		 * Runs the call's body for one row: the row becomes the current item and is pushed, the
		 * call's attributes are merged into it, the children run, and the pops in the finally undo
		 * the setCurrentItem and pushItem done at the top.
		 */
		protected void processRow(ScriptContext context, ItemNode val)
		  throws FeedException
		{
		  String separator;
		  // With feature 10 enabled, each row gets its one-based position as _index.
		  if (SessionState.isFeatureEnabled(10)) {
		    this.magicAttrs.put("_index", "" + this.itemCount);
		  }

		  try
		  {
		    context.setCurrentItem(val);
		    context.pushItem(val);
		    if (!(this.started))
		      execFirst(context);
		    // Unless flag 8 is set, the separator is empty on the first row and the separator
		    // attribute's value on every later row, or a comma when that attribute is absent; for
		    // three rows with no attribute that gives "", ",", ",".
		    if (!context.hasFlag(8))
		    {
		      separator = "";
		      if (this.started) {
		        separator = this.separatorParam2 == null ? "," : this.separatorParam2.evaluate(context);
		      }

		      this.magicAttrs.set("_separator", separator);
		    }
		    this.started = true;
		    // Merging after the separator is set makes the current _separator (and _op, _index)
		    // visible to the children as row attributes.
		    val.merge(this.magicAttrs);
		    execChildren(context);
		      if ((this.formatter != null) && 
		    		  (this.output != null))
		    {
		      writeFormattedRow(val);
		    }

		    // Each processed row is also added to savedFeed when a feed is being cached.
		    saveFeed(context);
		  }
		  catch (IterationException it)
		  {
		  }
		  catch (FeedException ex)
		  {
		    // An error in the body goes to the same handler chain as an operation error; if it
		    // stays unhandled, the handler's own exception, or else the original, is thrown.
		    FeedException[] replacement = { null };
		    if (!(handleError(ex, context, replacement)))
		    {
		      if (replacement[0] == null) throw ex;
		      throw replacement[0];
		    }
		  }
		  finally
		  {
		    try
		    {
		      if (this.finallyBlock != null)
		        this.finallyBlock.render(context);
		    }
		    finally
		    {
		      // The row's keys are cleared unless strict mode is on and feature 40 is off; the
		      // finally block has already run by then, so it still sees the row's values.
		      if ((context.options == null) || (!context.options.strict) || 
		        (SessionState.isFeatureEnabled(40)))
		      {
		        val.clearKey("*");
		      }
		      context.popInput();
		      context.popOutput();
		    }
		  }
		}

    /**
     * Formats a copy of the row rather than the row itself, so the formatter cannot change what
     * the body and the cache see.
     */
    protected void writeFormattedRow(ItemNode item)
        throws FeedException
      {
        if (this.formatter == null)
          return;
        if (this.output == null)
          return;
        try
        {
        	ItemNode copyItem = ItemNode.copyItem(item, false);
          String res = this.formatter.format(new LogRequestCallback(copyItem));
          if (!(StringUtil.isEmpty(res)))
          {
            this.output.write(Tokenizer.toBytes(res));
          }
        }
        catch (IOException e)
        {
          throw new FeedException(getName(), "Could not write the formatted output as RSBTemplate response. The write failed becasue of the following error. " + ExceptionFormatter.format(e));
        }
      }
    /**
     * Returns true when the error was handled. The onError hook is asked first; then each
     * exception handler in registration order gets the error and runs, and the first one that
     * reports it handled ends the search. With no handlers the result is false, and any exception
     * thrown along the way is stored in threw[0] with a false result.
     */
    private boolean handleError(FeedException exr, ScriptContext wctx,
    	      FeedException[] threw)
    	    throws FeedException
    	  {
    	    try
    	    {
    	      if (onError(exr, wctx)) return true;
    	    } catch (FeedException ex) {
    	      threw[0] = ex;
    	      return false;
    	    }
    	    boolean caughtEx = false;
    	    try
    	    {
    	      for (int i = 0;
    	      i < this.exceptionHandlers.size(); ++i)
    	      {
    	        ExceptionHandler handler = (ExceptionHandler)this.exceptionHandlers.elementAt(i);
    	        handler.setError(exr);
    	        handler.execute(wctx);
    	        caughtEx = handler.isHandled();
    	        if (!(caughtEx)) continue;
    	        return caughtEx;
    	      }
    	      return caughtEx;
    	    }
    	    catch (FeedException ex)
    	    {
    	      threw[0] = ex;
    	    }
    	    return false;
    	  }
      
      /**
       * Hook for subclasses; returning true marks the error as handled before any registered
       * exception handler sees it.
       */
      protected boolean onError(FeedException exr, ScriptContext context)
	    throws FeedException
	  {
    	  return false;
	  }

	/**
	 * Prepares one run: it resets per-run state, resolves the operation, fills and installs the
	 * request info, works out paging, and pushes the input, output and meta items.
	 * executeOperation's cleanup relies on the flags and names set here, so any new push needs a
	 * matching flag and pop.
	 */
	protected void setup(ScriptContext context) throws FeedException
	  {
		// Resetting these first makes a reused instance behave like a fresh one and keeps the
		// cleanup from popping items pushed by an earlier run.
		started = false;
	    this.processed = false;
	    this.itemCount = 0;
	    this.outputPushed = false; this.inputPushed = false; this.metaPushed = false;
	    this.handlerRegistered = false;
	    this.previousGroup = context.options.authToken;
	    this.requestInfo.operationName = null; this.itemValue = null; this.metaValue = null;
	    this.outputFeedName = null; this.metaFeedName = null;
	    String val = opParam.evaluate(context);
	    try {
	      magicAttrs.set("_op", val);
	      // _op is stored before the lookup, so the operation name is already in the call's
	      // attributes even when resolving it fails.
	      operation = StringUtil.resolveOperation(context, namespace, val);
	    } catch (FeedException ex) {
	      throw new ParseException(getName(), "Unable to load the operation " + val + "." + ex.getMessage(), el);
	    }
	    // A pending feed with no cache or save attribute is cached under the name "feed".
	    if ((feed != null) && (feedName == null))
	    {
	      feedName = "feed";
	    }
	    requestInfo.operationName = opParam.evaluate(context);
	      previousGroup = context.options.authToken;
	    
	    if (userParam != null)
	      requestInfo.user = userParam.evaluate(context);
	    if (passwordParam != null)
	      requestInfo.password = passwordParam.evaluate(context);
	    // An authtoken attribute replaces the context-wide token for the duration of this call.
	    if (authTokenParam != null)
	    {
	      requestInfo.authToken = authTokenParam.evaluate(context);
	      context.options.authToken = requestInfo.authToken;
	    }
	    if (httpMethodParam != null)
	    {
	      requestInfo.httpMethod = httpMethodParam.evaluate(context);
	    }
	    // Numeric codes stored in requestInfo: basic is 0 and digest is 1; any other evaluated
	    // value fails the run.
	    if (authType != null)
	    {
	      val = authType.evaluate(context);
	      if (val.equalsIgnoreCase("basic")) {
	        requestInfo.authType = 0;
	      }
	      else if (val.equalsIgnoreCase("digest")) {
	        requestInfo.authType = 1;
	      }
	      else {
	        throw new ParseException("http:auth", "Only 'basic' and 'digest' authentication schemes are supported in this version.", el);
	      }
	    }
	    if (httpHeadersParam != null)
	    {
	      requestInfo.headers = httpHeadersParam.evaluate(context);
	    }
	    if (proxyHostParam != null)
	    {
	      requestInfo.proxyHost = proxyHostParam.evaluate(context);
	    }
	    if (proxyPortParam != null)
	    {
	      requestInfo.proxyPort = StringUtil.parseIntOrZero(proxyPortParam.evaluate(context));
	    }
	    if (proxyUserParam != null)
	    {
	      requestInfo.proxyUser = proxyUserParam.evaluate(context);
	    }
	    if (proxyPasswordParam != null)
	    {
	      requestInfo.proxyPassword = proxyPasswordParam.evaluate(context);
	    }
	    if (proxyAuthTypeParam != null)
	    {
	      val = proxyAuthTypeParam.evaluate(context);
	      if (val.equalsIgnoreCase("basic")) {
	        requestInfo.proxyAuthType = 0;
	      }
	      else if (val.equalsIgnoreCase("digest")) {
	        requestInfo.proxyAuthType = 1;
	      }
	      else {
	        throw new ParseException("proxy:auth", "Only 'basic' and 'digest' authentication schemes are supported in this version.", el);
	      }
	    }
	   
	    // The value is normalized and matched by prefix, so "automatic" maps to 0; always is 1,
	    // never is 2 and tunnel is 3.
	    if (proxySslTypeParam != null)
	    {
	      val = proxySslTypeParam.evaluate(context);
	      val = StringUtil.normalizeKey(val);
	      if (val.startsWith("auto")) {
	        requestInfo.proxySslType = 0;
	      }
	      else if (val.startsWith("always")) {
	        requestInfo.proxySslType = 1;
	      }
	      else if (val.startsWith("never")) {
	        requestInfo.proxySslType = 2;
	      }
	      else if (val.startsWith("tunnel")) {
	        requestInfo.proxySslType = 3;
	      }
	      else
	      {
	        throw new ParseException("proxy:ssl", "Only 'automatic', 'always', 'never' and 'tunnel' proxy types are supported in this version.", el);
	      }
	    }
	    // The context's SSL protocols are the default, and the sslEnabledProtocols attribute
	    // replaces them for this call only.
	    if ((context.options != null)) {
	    	requestInfo.sslProtocols = context.options.sslProtocols;
	    }
	    if (sslProtocolsParam != null) // override global option if specified
	    {
	    	requestInfo.sslProtocols = StringUtil.parseSslProtocols(sslProtocolsParam.evaluate(context));
	    }

	    context.setRequestInfo(requestInfo);
	    // A numeric page attribute turns paging on; a positive page gets the size 10, or pagesize
	    // when that is positive. For page="3" pagesize="25", currentPage is 3 and pageLimit 25, so
	    // rows 51 to 75 are kept.
	    if (this.pageParam != null)
	    {
	      val = this.pageParam.evaluate(context);
	      if (StringUtil.isInteger(val)) {
	        this.currentPage = StringUtil.parseIntOrZero(val);
	        if (this.currentPage > 0) {
	          this.pageLimit = 10;
	          if (this.pageSizeParam != null) {
	            int pageSize = StringUtil.parseIntOrZero(this.pageSizeParam.evaluate(context));
	            if (pageSize > 0)
	              this.pageLimit = pageSize;
	          }
	        }
	        this.paging = true;
	      }
	    }
	    // pagesize alone also turns paging on; the page defaults to 1 when the page attribute is
	    // absent or not numeric, and a size that is not positive falls back to 10.
	    if (this.pageSizeParam != null)
	    {
	      val = "1";
	      if (this.pageParam != null) {
	        val = this.pageParam.evaluate(context);
	      }
	      if (StringUtil.isInteger(val)) {
	        this.currentPage = StringUtil.parseIntOrZero(val);
	      }
	      else {
	        this.currentPage = 1;
	      }
	      int pageSize = StringUtil.parseIntOrZero(this.pageSizeParam.evaluate(context));
	      if (pageSize > 0)
	        this.pageLimit = pageSize;
	      else {
	        this.pageLimit = 10;
	      }
	      this.paging = true;
	    }
	    if (this.formatParam != null)
	    {
	      this.formatter = context.getFormatter(this.formatParam.evaluate(context));
	    }
	    // From here on the operation's rows reach onResponse; handlerRegistered tells the cleanup
	    // to pop this handler again.
	    context.setResponseHandler(this);
	    this.handlerRegistered = true;
	    this.callContext = context;
	    this.output = context.getOutputStream();
	    this.outputFeedName = context.resolveName(this.outName);
	    this.outputFeed = context.getOrCreateItem(this.outputFeedName);
	    // ignorePrefix is a comma-separated list; it is applied only when it yields at least one
	    // token.
	    if (this.ignorePrefix != null)
	    {
	      Vector vprefix = StringUtil.splitTokens(this.ignorePrefix, ",");
	      if (vprefix.size() > 0)
	        this.outputFeed.setIgnored(vprefix);
	    }
	    // The output feed is cleared of the previous run's values and then seeded with the call's
	    // attributes, starting with _op.
	    this.outputFeed.reset();
	    this.outputFeed.merge(this.magicAttrs);
	    this.metaFeedName = context.resolveName(this.metaName);
	    this.metaFeed = context.getOrCreateItem(this.metaFeedName);

	    // The in attribute may name several items; they are read from last to first and every key
	    // is copied into one input_reference item, so the values of earlier-named items are
	    // written last.
	    if (this.inParam != null) {
	      Vector inputItemNames = StringUtil.splitTokens(this.inParam.evaluate(context), null);

	      this.inputReference = new ItemNode(getName() + " input_reference");
	      int ind = inputItemNames.size() - 1;
	      while ( ind >= 0)
	      {
	        ItemNode inItem = context.getItem((String)inputItemNames.elementAt(ind));

	        // A named input item that does not exist fails the run instead of being ignored.
	        if (inItem == null) {
	          throw new ParseException(getName(), "Item " + this.inParam.evaluate(context) + " used as an input item does not exist.", el);
	        }

	        Vector vkeys = inItem.keys("*", true);
	        for (int i = 0; i < vkeys.size(); ++i)
	        {
	          String key = (String)vkeys.elementAt(i);
	          Vector vvalues = inItem.values(key, true);
	          this.inputReference.putVector(key, vvalues);
	        }
	        ind--;
	      }
	    }

	    String key;
	    // For the rest of the call the out variable points at the output feed, which has been
	    // seeded with the original item's values; the original is kept in itemValue and put back
	    // by executeOperation.
	    if (this.itemParam != null)
	    {
	      key = StringUtil.normalizeItemName(this.itemParam.evaluate(context));
	      this.itemValue = context.getOrCreateItem(key);
	      this.outputFeed.merge(this.itemValue);
	      context.getVariables().put(key, this.outputFeed);
	    }

	    // The same swap for the meta variable: it points at the meta feed until the cleanup
	    // restores metaValue.
	    if (this.metaParam != null)
	    {
	      key = StringUtil.normalizeItemName(this.metaParam.evaluate(context));
	      this.metaValue = context.getOrCreateItem(key);
	      this.metaFeed.merge(this.metaValue);
	      context.getVariables().put(key, this.metaFeed);
	    }

	    // The cache key is the feed name, a slash and the operation, plus the request parameters
	    // as a query string joined with '?' or, if the key already contains a '?' (char 63), with
	    // '&'; for feed "feed", operation "list" and parameters "a=1", that gives "feed/list?a=1"
	    // before encoding and prefixing.
	    if ((this.feedName != null) || (this.paging)) {
	      this.savedFeed = new Vector();
	      this.cacheKey = (this.feedName + "/" + this.opParam.evaluate(context));
	      val = StringUtil.buildQueryString(context.getParams());
	      if (!(val.equals("")))
	      {
	        int pos = this.cacheKey.indexOf(63);
	        this.cacheKey += (pos == -1) ? "?" : "&";
	        this.cacheKey += val;
	      }
	      this.cacheKey = ("rsbcache://local/mem/" + StringUtil.encodeTextField(this.cacheKey));
	    }

	    // Each push below is recorded in its flag as soon as it is done, so a later failure still
	    // leaves the cleanup able to undo exactly these pushes.
	    if (this.inputReference != null)
	    {
	      context.setCurrentItem(this.inputReference);
	      this.inputPushed = true;
	    }

	    if (this.outputFeed != null)
	    {
	    	 context.pushItem(this.outputFeed);
	      this.outputPushed = true;
	    }

	    if (this.metaFeed != null)
	    {
	      context.pushMetaItem(this.metaFeed);
	      this.metaPushed = true;
	    }

	    // The request parameters are merged in last, on top of the call's attributes and the out
	    // item's values.
	    this.outputFeed.merge(context.getParams());
	  }
      /**
       * Hook for subclasses, run just before the operation when paging is on and no return
       * attribute is given.
       */
      protected void onFeedStart(ScriptContext context)
      {
      }

      /**
       * Fetches the result pages for the return path and replays them through the output feed:
       * each page is copied in, made the active item, and then cleared before the next one.
       */
      private void fetchPages(ScriptContext context) throws FeedException
      {
        int i;
        PageFetcher fetcher = new PageFetcher(StringUtil.getContentType(this.basePath), this.opParam.evaluate(context));

        fetcher.mode = PageFetcher.RETURN_MODE;
        fetcher.scope = PageFetcher.RETURN_SCOPE;
        fetcher.path = StringUtil.resolvePath(context, this.returnParam.evaluate(context)).path;
        fetcher.cacheEnabled = true;
        fetcher.fetch(context);

        // the first page is skipped
        for (i = 1; i < fetcher.pageCount(); ++i)
        {
          this.outputFeed.copyFrom(fetcher.getPage(i), false);
          context.setActiveItem(this.outputFeed);
          this.outputFeed.clearKey("*");
        }
          }

      
      /**
       * Claims handler-type children at parse time: exception handlers, else, first and last
       * handlers are detached from the element so that execChildren never runs them as body
       * statements; a later else, first or last replaces an earlier one.
       */
      @Override
      public void registerChild(ScriptNode child)
      throws ParseException
    {
      if ((child.executable instanceof ExceptionHandler)) {
        this.el.detachChild(child);
        this.exceptionHandlers.addElement(child.executable);
      } else if ((child.executable instanceof ElseNode)) {
        this.el.detachChild(child);
        this.elseNode = ((ElseNode)child.executable);
      } else if ((child.executable instanceof FirstHandler)) {
        this.el.detachChild(child);
        this.firstNode = ((FirstHandler)child.executable);
      } else if ((child.executable instanceof LastHandler)) {
        this.el.detachChild(child);
        this.lastNode = ((LastHandler)child.executable);
      } else if ((child.executable instanceof FinallyElement)) {
        // Only one finally block is allowed; a second one fails the parse, and the block is kept
        // here instead of running as a body statement.
        if (this.finallyBlock != null)
          throw new ParseException(KeywordTable.qualify(getName(), "script"), new StringBuilder().append(KeywordTable.qualify(getName(), "finally")).append(" can not be repeated within a ").append(KeywordTable.qualify(getName(), "script")).append(" section.").toString(), this.el);
        this.finallyBlock = ((FinallyElement)child.executable);
        this.el.detachChild(child);
      }
    }
      
      /**
       * Stores the cached rows under cacheKey in the context's feed cache and records that key in
       * the _feeds item, keyed by the feed name's reference key.
       */
      protected void saveFeedState(ScriptContext context)
      {
        if (this.feedName != null) {
          Match match = StringUtil.parseItemRef(this.feedName);
          context.getOrCreateItem("_feeds").putValue(match.key, this.cacheKey);
          context.feedCache.put(this.cacheKey, this.savedFeed);
        }
        if ((this.paging) && 
          (!this.skipOperation)) {
        }
      }
      
    @Override
  	public String getName(){
  		return name;
      }
      
      /**
       * Builds the keyword from plain strings instead of a parsed element; each non-null name
       * becomes a ScriptParam with no element, and none of the attribute checks of the other
       * constructor are made.
       */
      public CallKeyword(String name, String opName, String inName, String outName, String metaName, String returnName, String formatName, String feedName, String pageName, String ignorePrefix,
    		    String userName, String authTokenName, String httpMethodName, String passwordName, String separatorName, String httpHeadersName,
    		    String authTypeName, String pageSizeName, String namespace, String basePath, String proxyHost, String proxyPort,
    		    String proxyUser, String proxyPassword, String proxyAuthType, String proxySslType, boolean debug, String sslProtocols) throws ParseException
      
      {
		this.name = name;
		this.processed =false;
    	exceptionHandlers = new Vector();
    	metaParam = new ScriptParam("_meta", el);
    	
    	this.namespace = namespace;
    	this.basePath = basePath;
    	this.feedName = feedName;
    	this.debug = debug; 
    	
    	if (opName != null) opParam = new ScriptParam (opName, null);
    	if (inName != null) inParam = new ScriptParam (inName, null); 
    	if (outName != null) itemParam = new ScriptParam (outName, null);
              
        if (metaName != null) metaParam = new ScriptParam (metaName, null);
        if (returnName != null) returnParam = new ScriptParam (returnName, null);
        if (formatName != null) formatParam = new ScriptParam (formatName, null);
        if (pageName != null) pageParam = new ScriptParam (pageName, null);
        if (ignorePrefix != null) this.ignorePrefix = ignorePrefix;
        if (userName != null) userParam = new ScriptParam (userName, null);
        if (authTokenName != null) authTokenParam = new ScriptParam (authTokenName, null);
        if (httpMethodName != null) httpMethodParam = new ScriptParam (httpMethodName, null);
        if (passwordName != null) passwordParam = new ScriptParam (passwordName, null);
        if (separatorName != null) separatorParam2 = new ScriptParam (separatorName, null);
        if (httpHeadersName != null) httpHeadersParam = new ScriptParam (httpHeadersName, null);
        if (pageSizeName != null) pageSizeParam = new ScriptParam (pageSizeName, null);
        if (authTypeName != null) authType = new ScriptParam (authTypeName, null);
        if (proxyHost != null) proxyHostParam = new ScriptParam (proxyHost, null);
        if (proxyPort != null) proxyPortParam = new ScriptParam (proxyPort, null);
        if (proxyUser != null)  proxyUserParam = new ScriptParam (proxyUser, null);
        if (proxyPassword != null) proxyPasswordParam = new ScriptParam (proxyPassword, null); 
        if (proxyAuthType != null) proxyAuthTypeParam = new ScriptParam (proxyAuthType, null); 
        if (proxySslType != null) proxySslTypeParam = new ScriptParam (proxySslType, null);
        if (sslProtocols != null) sslProtocolsParam = new ScriptParam (sslProtocols, null);
      }

    /**
     * Chooses the emitter by the generator's type, testing in this order so the first match wins;
     * any other generator just receives the keyword's name.
     */
    @Override
    public void writeCode(Generator gen) throws FeedException
    {
      if (gen instanceof CodeWriter)
      {
        writeJavaCall((CodeWriter)gen);
      }
      else if (gen instanceof CSharpWriter)
      {
       writeDotNetCall((CSharpWriter)gen);
      }
      else if (gen instanceof JavaWriter)
      {
    	writeScriptCall((JavaWriter)gen);
      }
      else
      {
    	 gen.emit(getName());
      }
    }
    
    /**
     * Emits the call as one statement: the Exec call with every attribute as an argument, then
     * five delegate slots in fixed order (execFirst, execChildren, execLast, execElse,
     * processException), and finally the caller name.
     */
    private void writeJavaCall(CodeWriter w) throws FeedException
    {
      if (el != null) {
        w.beginNode(el).newLine();
      }
      w.append("RSBCallKeyWord.Exec(");
      w.writeCall("RSBCallKeyWord", getName(), opParam, inParam,
    		  itemParam, metaParam, returnParam, formatParam, feedName, pageParam, ignorePrefix,
    		  userParam, authTokenParam, httpMethodParam, passwordParam, separatorParam2,
    		  httpHeadersParam, authType, pageSizeParam, "getWorkingDirectory()", "getFileBeingParsed()", 
    		  proxyHostParam, proxyPortParam, proxyUserParam, proxyPasswordParam, proxyAuthTypeParam,
    		  proxySslTypeParam, debug, sslProtocolsParam);

      Vector vkids = (this.el != null) ? this.el.getChildren() : new Vector();
      // A body is emitted only when at least one slot has content; otherwise all five slots are
      // filled with null in one step.
      if ((this.firstNode != null) || (vkids.size() > 0) || (this.lastNode != null) || (this.elseNode != null) || (this.exceptionHandlers.size() > 0))
      {
        w.newLines(1).append("/*@*/) {/*@*/").newLine().indent();

        if (this.firstNode != null) {
          w.append("/*@*/protected void execFirst/*@*//*#, delegate#*/(RSBIntContext ").append(w.contextName()).append(") throws RSBException {").newLine().indent();
          this.firstNode.write(w);
          w.outdent().append("}").newLine();
          w.popScope();
        } else {
          // An empty slot still emits a null placeholder, so the positions of the five delegates
          // never shift.
          w.append("/*#, null#*/");
        }

        if (vkids.size() > 0) {
          w.append("/*@*/protected void execChildren/*@*//*#, delegate#*/(RSBIntContext ").append(w.contextName()).append(") throws RSBException {").newLine().indent();
          for (Enumeration en = vkids.elements(); en.hasMoreElements(); )
          {
            ScriptNode kid = (ScriptNode)en.nextElement();
            Executable imp = (Executable)kid.executable;
            if (imp != null) {
              imp.writeCode(w);
            }
          }
          w.outdent().append("}").newLine();
          w.popScope();
        } else {
          w.append("/*#, null#*/");
        }

        if (this.lastNode != null) {
          w.append("/*@*/protected void execLast/*@*//*#, delegate#*/(RSBIntContext ").append(w.contextName()).append(") throws RSBException {").newLine().indent();
          this.lastNode.write(w);
          w.outdent().append("}").newLine();
          w.popScope();
        } else {
          w.append("/*#, null#*/");
        }

        if (this.elseNode != null) {
          w.append("/*@*/protected void execElse/*@*//*#, delegate#*/(RSBIntContext ").append(w.contextName()).append(") throws RSBException {").newLine().indent();
          this.elseNode.writeCode(w);
          w.outdent().append("}").newLine();
          w.popScope();
        } else {
          w.append("/*#, null#*/");
        }

        if (this.exceptionHandlers.size() > 0) {
          // Handler code is written between markers for conditional compilation; the unique names
          // reserved for the exception and result variables are released after the method is
          // closed.
          w.append("/*@*/protected boolean processException/*@*//*#, delegate#*/(RSBException ").append(w.uniqueName("exr")).append(", RSBIntContext ").append(w.contextName()).append(") throws RSBException {").newLine().indent();
          w.append("boolean ").append(w.uniqueName("caughtEx")).append(" = false").endLine();
          w.append("/*##if !OFFICE365#*/").newLine();
          for (int i = 0; i < this.exceptionHandlers.size(); ++i) {
            ((ExceptionHandler)this.exceptionHandlers.elementAt(i)).write(w);
          }
          w.append("/*##endif#*/").newLine();
          w.append("return caughtEx").endLine();
          w.outdent().append("}").newLine().newLine();
          w.releaseName("caughtEx");
          w.releaseName("exr");
          w.popScope();
        } else {
          w.append("/*#, null#*/");
        }

        w.outdent().append("/*@*/}/*@*//*#)#*/");
      } else {
        // Five nulls, one for each delegate slot.
        w.newLines(1).append("/*#, null, null, null, null, null#*/)");
      }
      w.append(", ").append(w.callerName()).append(")").endLine();
    }

    /**
     * A literal operation is emitted as a quoted name and the debug flag, for example
     * objectName.Call("list", false); an expression is wrapped in an Eval call using the
     * parameter's text form.
     */
    private void writeDotNetCall(CSharpWriter w) throws FeedException{
	    	if (! this.opParam.isExpression()) {
	            w.append(w.objectName()).append(".Call(\"").append(this.opParam.evaluate(null)).append(("\", " + debug).toLowerCase()).append(")").endLine();
	    		}else {
	    	    	    w.append(w.objectName()).append(".Call(").append(w.objectName()).append("Eval(").append(opParam.toString()).append(("), " + debug).toLowerCase()).append(")").endLine();
	    	  }
      }
    /**
     * Same shape as the .NET emitter but with lower-case call and eval, for example
     * objectName.call("list", false).
     */
    private void writeScriptCall(JavaWriter w) throws FeedException{
	    	if (! this.opParam.isExpression()) {
	            w.append(w.objectName()).append(".call(\"").append(this.opParam.evaluate(null)).append(("\", " + debug).toLowerCase()).append(")").endLine();
	    		}else {
	    	    	    w.append(w.objectName()).append(".call(").append(w.objectName()).append("eval(").append(opParam.toString()).append(("), " + debug).toLowerCase()).append(")").endLine();
	    	  }
     }
}
