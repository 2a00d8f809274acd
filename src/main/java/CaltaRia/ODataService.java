/*
 * Handles an OData-style request for a script data service: it copies configured ds:* settings
 * into the request parameters, picks JSON or Atom output, and routes the request path to one of
 * three outputs. An empty or "/" path lists the configured tables, actions and events; a path
 * containing $metadata, $swagger or $oas describes tables and actions; any other path is resolved
 * to one table or action script, which is invoked with the request input and post data. The
 * parameters item returned by getParams is the shared state that execute fills with odata:* values
 * before each forward. A log item is built as the request runs and handed to a registered callback
 * in the finally block, on success and on failure.
 */
package CaltaRia;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Holds no fields; every helper is static and works only through the ProcessContext or
 * ScriptContext passed to it.
 */
public class ODataService implements FileOperation
{
	/**
	 * Returns the operation's self-description as one markup string: each input element gives a
	 * parameter name, its description, and optionally a default and the accepted values. The
	 * ds:operation# and ds:name# inputs are paired by index, which collectOperations and
	 * resolveTablePath both rely on.
	 */
	@Override
	public String getDescription()
	{
		return "<rsb:info desc='Sets the data model for the entities as EDM " +
		"enabling ADO.NET data services operations (ODATA).'>" +
		"<ns prefix='rsb' name='http://www.rssbus.com/ns?RsbOps/v2/'/>" +

		"<input name=odata:path desc='The request path info which is available from the Acme engine automatically when used within a web-server. e.g. db.rsd/Customers(&apos;John&apos;). It is used to interpret the operation requested.' default=''/>" +
		"<input name=odata:query desc='The request query info which is available from the Acme engine when used within a web-server.' default=''/>" +
		"<input name=odata:postdata desc='The request postdata info which is available from the Acme engine when used within a web-server.' default=''/>" +

		"<input name=odata:select desc='The OData select parameter.' />" +
		"<input name=odata:filter desc='The OData filter parameter.'/>" +
		"<input name=odata:top desc='The OData top parameter.' />" +
		"<input name=odata:skip desc='The OData skip parameter.' />" +

		//configuration settings
		"<input name=ds:operation# desc='The name of a script or operation that should be modelled as a table.  If no operations are specified, all the scripts in the current folder will be exposed as tables.' default='' />" +
		"<input name=ds:name# desc='The name given to the table modelled by the operation specfified in operation. The names are required if operation is specified.' default='' />" +
		"<input name=ds:serverpagingsize desc='The number of results to return per page of data retrieved from OData server.' default='0'/>" +
		"<input name=ds:defaultformat desc='The default OData format.' default='JSON' values='JSON,Atom'/>" +
		"<input name=ds:defaultversion desc='The default OData version.' default='4.0' values='2.0,3.0,4.0'/>" +
		"<input name=ds:primarykeyfrombody desc='Get the primary key from post body' default='false'/>" +
		"<input name=ds:username desc=''/>" +
		"<input name=ds:httpforwardedheader desc=''/>" +
		"</rsb:info>";
	}


	/**
	 * The log item starts as FAILED and is set to SUCCESS only at the end of a branch that
	 * completes, so any thrown exception leaves FAILED plus an error field.
	 */
	@Override
	public void execute(ProcessContext processContext) throws FeedException
	{
		// The cast requires the ProcessContext to be a ScriptOperations; it runs before the try,
		// so a failure here records no log entry.
		ScriptContext context = ((ScriptOperations)processContext).getSession();
		ItemNode logs = new ItemNode();
		logs.setValue("status", "FAILED");
		long startTime = System.currentTimeMillis();
		try
		{
			// The returned item is the same parameters item the context holds, so every setValue
			// below is visible to the scripts invoked later.
			ItemNode reqParams = applyRequestOptions(context, processContext);
			// Column restriction defaults to true unless the caller supplied a value; the metadata
			// branch later adds false.
			if (reqParams.countOf("odata:restrictcolumns") <= 0)
				reqParams.addValue("odata:restrictcolumns", "true");

			// A non-blank skip token means the client is fetching a follow-on page of results.
			logs.setValue("pageretrieved", Platform.isBlank(reqParams.getValue("odata:skiptoken")) ? "false" : "true");
			String method = Platform.nullToEmpty(reqParams.getText("data:httpmethod", true));
			logs.setValue("method", Platform.normalizeMethod(method));
			// There is no request object outside a web-server context; each use of it in this
			// method is guarded by a null check.
			RequestInfo request = null != ContextHolder.current() ? ContextHolder.current().getRequest() : null;

			if (null != request)
			{
				String ip = request.getClientIp();
				// When a forwarded-for header name is configured, the last address in that header
				// replaces the client address; for a list a, b, c the logged address is c.
				if (!Platform.isBlank(processContext.getStringProperty("ds:httpforwardedheader")))
				{
					String[] all = request.splitForwardedFor(processContext.getStringProperty("ds:httpforwardedheader"));

					if (null != all && all.length > 0)
						ip = all[all.length - 1];
				}
				logs.setValue("table", request.getTable());
				logs.setValue("url", request.getUrl());
				logs.setValue("remoteip", ip);
				logs.setValue("bytes", "" + request.getByteCount());
			}

			// Format precedence is the configured default, then the Accept header, then $format,
			// each later source overriding the earlier. Atom is tested first, so an Accept value
			// naming both types selects Atom.
			boolean isJson = Platform.isEqualIgnoreCase(processContext.getStringProperty("ds:defaultformat"), "json");

			if (null != request)
			{
				String accept = Platform.nullToEmpty(request.getHeader("accept"));
				if (!Platform.isBlank(accept))
				{
					if (accept.contains("application/atom+xml"))
					{
						isJson = false;
					}
					else if (accept.contains("application/json"))
					{
						isJson = true;
					}
				}
			}
			// $format accepts only json or atom, in any case; any other value fails the whole
			// request.
			String format = reqParams.getText("odata:format", true);
			if (!StringUtil.isEmpty(format))
			{
				format = format.toLowerCase();
				if (Platform.isEqualIgnoreCase(format, "atom"))
				{
					isJson = false;
				}
				else if (Platform.isEqualIgnoreCase(format, "json"))
				{
					isJson = true;
				}
				else
				{
					throw new FeedException("dataservices", "Invalid $format query option - the only acceptable values are \"json\" and \"atom\".");
				}
			}

			String path = null;

			// The container name comes from the info of the script returned by peek when it is not
			// blank, and also names the schema: container X gives schema XSchema.
			String containerName = "AcmeDB";
			if (context.getScripts().size() > 0)
			{
				ScriptOperation script = (ScriptOperation) context.getScripts().peek();
				if (!Platform.isBlank(script.getInfo().containerName))
					containerName = script.getInfo().containerName;
			}
			// An explicit odata:path property overrides the path already in the parameters; if the
			// resulting path is empty, the web request's path is used.
			if (!StringUtil.isEmpty(processContext.getStringProperty("odata:path")))
				reqParams.setValue("odata:path", processContext.getStringProperty("odata:path"));

			path = reqParams.getText("odata:path", true);
			if (StringUtil.isEmpty(path) && null != request)
				path = request.getPath();

			reqParams.setValue("odata:container", containerName);
			reqParams.setValue("odata:schema", containerName + "Schema");
			// The first segment that starts with @ and has more text is removed, with its leading
			// slash, from the path: Orders/@p1 becomes Orders. String.replace removes every
			// occurrence of that text.
			if (!StringUtil.isEmpty(path))
			{
				String pathValue = null;

				String parts[] = splitPath(path);
				for (String part : parts)
				{
					if (part.startsWith("@") && part.length() > 1)
					{
						pathValue = "/" + part;
						break;
					}
				}
				if (null != pathValue)
				{
					path = path.replace(pathValue, "");
				}
			}

			// the request query
			if (!StringUtil.isEmpty(processContext.getStringProperty("odata:query")))
			{
				// Only keys starting with $ are copied, without the $, under odata:, so $top=5
				// sets odata:top to 5. The full query is kept in odata:query, which the
				// $swagger/$oas branch parses again.
				String srcQuery = processContext.getStringProperty("odata:query");
				Vector<String> keys = new Vector<String>();
				Vector<String> values = new Vector<String>();
				Platform.parseQueryPairs(srcQuery, keys, values);

				reqParams.setValue("odata:query", srcQuery);
				for (int qi = 0; qi < keys.size(); qi++)
				{
					String key = keys.get(qi);
					String value = values.get(qi);
					if (key.startsWith("$"))
					{
						key = key.substring(1);
						reqParams.setValue("odata:" + key, value);
					}
				}
			}

			// the request postdata
			if (!StringUtil.isEmpty(processContext.getStringProperty("odata:postdata")))
			{
				// The post data is parsed into the _postdata item, which forwardPostRequest later
				// copies into the forwarded request.
				String srcPostData = processContext.getStringProperty("odata:postdata");
				ItemNode postData = context.findItem("_postdata");
				StringUtil.parsePostData(context, postData, srcPostData, false);
			}

			// The root path lists every resource. A format already on the session state is kept;
			// otherwise a service-document format is chosen from isJson, a rule each branch below
			// repeats.
			if (Platform.isBlank(path) || path.equals("/"))
			{
				if (null == context.state.format)
					context.state.format = isJson ? "dsdefault_json" : "dsdefault";

				// list all the tables, actions and events
				TreeMap<String, String> resources = loadRsd(processContext);
				TreeMap<String, String> actions = loadRsb(processContext);
				TreeMap<String, String> scheduledReports = loadRse(processContext);
				writeOperationMetadata(processContext, resources, actions, scheduledReports);
				logs.setValue("status", "SUCCESS");
			}
			else
			{
				// extract the first path segment
				String resourceName = resolveSegment(path);

				// get the table
				String originalKey = StringUtil.normalizeKey(path);
				// Markers are found anywhere in the normalized path, and $metadata is checked
				// first, so it wins when a path holds more than one marker.
				String serviceKind = null;
				String serviceVariant = null;
				if (originalKey.indexOf("$metadata") > -1)
				{
					// render operation tables
					serviceKind = "dsmetadata";
				}
				else if (originalKey.indexOf("$swagger") > -1 || originalKey.indexOf("$oas") > -1)
				{
					// OpenAPI output. Callers may request v2 or v3 with the "ver" option;
					// "aws" selects the AWS variant.
					serviceKind = originalKey.indexOf("$swagger") > -1 ? "swagger" : "oas";
					{
						// The stored query is parsed again here, so keys such as ver and aws are
						// matched without a $ prefix; when ver appears more than once, the last
						// recognised value wins.
						Vector<String> queryKeys = new Vector<String>();
						Vector<String> queryValues = new Vector<String>();
						Platform.parseQueryPairs(reqParams.getText("odata:query", true), queryKeys, queryValues);
						for (int pi = 0; pi < queryKeys.size(); pi++)
						{
							if (Platform.matchesKey(queryKeys.get(pi), "ver", true))
							{
								if ("2".equals(queryValues.get(pi)))
								{
									serviceKind = "swagger";
								}
								else if ("3".equals(queryValues.get(pi)))
								{
									serviceKind = "oas";
								}
							}
							else if (Platform.matchesKey(queryKeys.get(pi), "aws", true) &&
								Platform.isTruthy(queryValues.get(pi), false))
							{
								serviceVariant = "aws";
							}
						}
					}
				}

				// The variant is recorded only when this branch also sets the format, so a preset
				// format leaves no variant.
				if (null != serviceKind)
				{
					if (null == context.state.format)
					{
						context.state.format = serviceKind;
						if (null != serviceVariant)
						{
							context.state.variant = serviceVariant;
						}
					}

					TreeMap<String, String> tables;
					// $metadata as the first segment, or either API-description kind, describes
					// every configured table; a path such as Orders/$metadata describes only
					// Orders, because resourceName is then Orders.
					if (resourceName.equals("$metadata") ||
						serviceKind.equals("swagger") ||
						serviceKind.equals("oas"))
					{
						tables = loadRsd(processContext);
					}
					else
					{
						tables = new TreeMap<String, String>();
						tables.put(resourceName, resolveTablePath(processContext, resourceName));
					}

					// Actions are always listed in full, whatever the path named.
					TreeMap<String, String> actions = loadRsb(processContext);

					// do not restrict the columns
					reqParams.addValue("odata:restrictcolumns", "false");
					writeTablesAndActions(processContext, containerName, tables, actions);

					logs.setValue("status", "SUCCESS");
				}
				else
				{
					// resolveTablePath throws here when operations are configured but none has a
					// name matching the segment.
					String tablePath = resolveTablePath(processContext, resourceName);
					logs.setValue("table", resourceName);

					// loadTableInfo also sets odata:type and odata:kind, and for a singleton marks
					// the session state to format one entry.
					TableInfo tableInfo = loadTableInfo(processContext, tablePath);

					// A .rsb path (extension compared ignoring case) is an action: its table name
					// is the path segment itself, while a table uses the name its script info
					// reports.
					boolean isAction = Platform.isEqualIgnoreCase(".rsb", Platform.getExtension(tablePath));
					String tableName = isAction ? resourceName : tableInfo.tableName;
					logs.setValue("database", tableInfo.databaseName);
					reqParams.setValue("odata:title", resourceName);
					reqParams.setValue("odata:connection", tableInfo.databaseName);
					reqParams.setValue("odata:table", tableName);

					// set the path of the table
					reqParams.setValue("odata:tablepath", tablePath);

					// set the navigation for the path
					reqParams.setValue("odata:navigation", path);

					// determine whether we are seeking one specific record
					ItemNode tableItem = new ItemNode("pathinfo_item");
					// The boolean result decides whether this is a single-record query, recorded
					// in odata:itemquery; tableItem receives the names used below to find key
					// columns.
					boolean specificRecord = StringUtil.parseItemRefsAreFunctions(path, tableItem);
					if (specificRecord)
					{
						reqParams.setValue("odata:itemquery", "true");
						// a read by key answers one entry, not a feed
						if (method.equalsIgnoreCase("get"))
							StringUtil.appendLine("FormatAsEntry", context.state);

						// break down into keys
						if (tableInfo.columns.size() > 0)
						{
							// Each name found in the path is mapped through findColumn to a column
							// and appended as odata:key#; names matching no column are dropped. An
							// unnamed key arrives as _defaultVALUE: the first column flagged as a
							// key is used and the outer loop ends, so later names are ignored.
							Vector<String> keyNames = tableItem.getValues("*");
							for (String keyName: keyNames)
							{
								if (keyName.equals("_defaultVALUE"))
								{
									// use the key value for this
									for (int k = 0; k < tableInfo.columns.size(); k++)
									{
										TableColumn column = tableInfo.columns.get(k);
										if (column != null && Platform.isSameValue(column.isKey, "true"))
										{
											// this is the name of the key column...
											reqParams.addValue("odata:key#", column.name);
											break;
										}
									}
									break;
								}
								TableColumn column = tableInfo.findColumn(keyName, true);
								if (null != column)
									reqParams.addValue("odata:key#", column.name);
							}
						}
					}
					else
					{
						reqParams.setValue("odata:itemquery", "false");
					}

					// Four formats come from two choices: JSON or Atom, and action or table.
					if (null == context.state.format)
					{
						if (isJson)
							context.state.format = isAction ? "odata_action_json" : "odata_json";
						else
							context.state.format = isAction ? "odata_action" : "odata";
					}

					// A negative $top or $skip gets an added value of 0; a value that does not
					// parse is read as 0 here and left as it is.
					int top = Platform.parseIntOr(reqParams.getValue("odata:top"), 0);
					if (top < 0)
						reqParams.addValue("odata:top", "0");
					int skip = Platform.parseIntOr(reqParams.getValue("odata:skip"), 0);
					if (skip < 0)
						reqParams.addValue("odata:skip", "0");
					reqParams.setValue("odata:username", processContext.getStringProperty("ds:username"));

					// Actions accept only POST unless odata:wsdl is set; in that case any method
					// goes through and forwardPostRequest marks the request with @wsdl.
					if (isAction)
					{
						if (null != method && !method.equalsIgnoreCase("post") && Platform.isBlank(reqParams.getText("odata:wsdl", true)))
							throw new FeedException("Wrong HTTP method", "To invoke an action, you must make a POST request.");
						forwardPostRequest(context, reqParams, tablePath, null);
					}
					else if (!Platform.isBlank(reqParams.getText("odata:sharepoint", true)))
					{
						// route the request to the SharePoint handler
						forwardSharePoint(context, reqParams, tablePath);
					}
					else
					{
						// Method names are compared ignoring case. GET reads entities with the
						// configured server paging size, the five write methods are forwarded
						// unchanged, and any other method fails.
						if (Platform.isEqualIgnoreCase(method, "get"))
						{
							reqParams.setValue("odata:serverpagingsize", processContext.getStringProperty("ds:serverpagingsize"));

							// retrieve the entities
							writeEntityResponse(context, reqParams, tablePath, path, tableInfo, isJson);
						}
						else if (Platform.isEqualIgnoreCase(method, "post") ||
							Platform.isEqualIgnoreCase(method, "delete") ||
							Platform.isEqualIgnoreCase(method, "put") ||
							Platform.isEqualIgnoreCase(method, "merge") ||
							Platform.isEqualIgnoreCase(method, "patch"))
						{
							forwardPostRequest(context, reqParams, tablePath, null);
						}
						else
						{
							throw new FeedException("dataservices", "This http method is not supported or allowed.");
						}
					}
					logs.setValue("status", "SUCCESS");
				}
			}
		}
		catch (Exception exp)
		{
			// The error text is logged before the rethrow. A FeedException passes through
			// unchanged; any other exception is wrapped with its formatted text and kept as the
			// cause.
			logs.setValue("error", ExceptionFormatter.format(exp));
			if (exp instanceof FeedException) // we need to rethrow here
				throw (FeedException)exp;
			throw new FeedException("DataService", ExceptionFormatter.format(exp), exp);
		}
		finally
		{
			try
			{
				logs.setValue("time", "" + (System.currentTimeMillis() - startTime));
				logs.setValue("timestamp", Clock.nowIsoTimestamp());
				String remoteUser = processContext.getStringProperty("ds:username");
				String portId = processContext.getStringProperty("ds:portid");
				if (!Platform.isBlank(portId))
					remoteUser = portId + "\\" + remoteUser;
				logs.setValue("user", remoteUser);
				LogRequestCallback notifier = new LogRequestCallback(logs);
				// The log item is not written here; it is handed to the context through a callback
				// registered under appSetAPIRequestLogs.
				processContext.registerCallback("appSetAPIRequestLogs", notifier);
			}
			catch (FeedException exp2)
			{
				// An exception thrown from a finally block replaces whatever the try block threw,
				// so a logging failure hides the request's own error.
				throw new FeedException("LogAccessRequest", ExceptionFormatter.format(exp2), exp2);
			}
		}
	}

	private static void forwardSharePoint(ScriptContext c, ItemNode params, String path) throws FeedException
	{
		// forward this to the SharePoint handler
		c.state.format = "sharepoint";
		ItemNode requestInput = c.findItem("_input");
		ItemNode request = new ItemNode(false);
		if (null != requestInput)
		{
			// copy the input query information
			request.copyFrom(requestInput, true);
			request.removeMatching("ds:*");
		}

		request.setValue("@info", "true");
		c.invoke(path, request, (ResponseHandler)null, (ItemNode) null, params);
	}

	/**
	 * Each loader returns the configured operations whose extension matches, keyed by table name;
	 * rsd files are tables, rsb actions and rse events.
	 */
	private static TreeMap<String, String> loadRsd(ProcessContext ctx) throws FeedException
	{
		return collectOperations(ctx, "rsd");
	}

	private static TreeMap<String, String> loadRsb(ProcessContext ctx) throws FeedException
	{
		return collectOperations(ctx, "rsb");
	}

	private static TreeMap<String, String> loadRse(ProcessContext ctx) throws FeedException {
		return collectOperations(ctx, "rse");
	}

	/**
	 * Builds a name-to-path map from the indexed ds:operation and ds:name pairs. With no
	 * operations configured, the map is empty. TreeMap sorts names case-sensitively, and a
	 * repeated name keeps the last path.
	 */
	private static TreeMap<String, String> collectOperations(ProcessContext ctx, String extension) throws FeedException {
		// the user should provide an operation and a name for each resource they want rendered as tables
		TreeMap<String, String> resources = new TreeMap<>();
		int operationCount = ctx.getIntProperty("ds:operation");
		int nameCount = ctx.getIntProperty("ds:name");
		// The counts must match whenever any operation is given: two operations with one name fail
		// before anything is read.
		if (operationCount != 0 && operationCount != nameCount)
			throw new FeedException("rsb:dataservice", "If you choose to select operations to be modelled as tables or functions, you must also provide names for them.");
		
		if (operationCount > 0)
		{
			// use the provided operations to render out the resources
			for (int i = 0; i < operationCount; i++)
			{
				String path = ctx.getIndexedProperty("ds:operation", i);
				String ext = Platform.getExtension(path);
				// The extension test ignores case, so reports.RSD counts as an rsd operation.
				if (ext.equalsIgnoreCase("." + extension))
				{
					String name = ctx.getIndexedProperty("ds:name", i); 
					resources.put(name, path);
				}
			}
		}
	
		return resources;
	}

	/**
	 * Returns the first path segment without its parenthesised part. Customers('John')/Orders
	 * splits to Customers(John) and Orders, because splitPath drops the quotes, and the result is
	 * Customers. The cut happens only when both ( and ) are present, at the first (.
	 */
	private static String resolveSegment(String path) throws FeedException
	{
		// see if this path goes beyond the basic segment
		String parts[] = splitPath(path);
		if (null != parts && parts.length > 0)
		{
			path = parts[0];
		}

		if (Platform.isBlank(path))
		{
			// empty path, return
			return path;
		}
	
		//for example, "ImgComplexTypes('ImgComplexTypes')('diibyono9239280983')(@path='Extensions(7)')/Ext1_DateTime"
		int open = path.indexOf('(');
		int close = path.indexOf(')');
		if (open >= 0 && close >= 0)
		{
			path = path.substring(0, open);
		}

		return path;
	}

	/**
	 * Publishes one feed item per table, then per action, then per event, each group in sorted
	 * name order. Each item is set on the main item before publishFeed: tables get their kind from
	 * loadTableInfo, actions FunctionImport, and events Event with .rse appended to the name.
	 */
	private static void writeOperationMetadata(
		ProcessContext ctx,
		TreeMap<String, String> tableMap,
		TreeMap<String, String> functionMap,
		TreeMap<String, String> reportMap
	) throws FeedException
	{
		// loop through the tableMap
		Iterator<String> iter = tableMap.keySet().iterator();
		while (iter.hasNext())
		{
			String alias = iter.next();
			String tablePath = tableMap.get(alias);
			try
			{
				// first store the name and URL
				ctx.getMainItem().setValue("odata:name", alias);
				ctx.getMainItem().setValue("odata:url", alias);
				loadTableInfo(ctx, tablePath);
				ctx.publishFeed();
			}
			catch (FeedException exp)
			{
				// The rethrow keeps only the message; the original code and cause are dropped, and
				// the first failure stops the listing.
				throw new FeedException("rsb:dataservices", exp.getMessage());
			}
		}
	
		// loop through the functionMap
		iter = functionMap.keySet().iterator();
		while (iter.hasNext())
		{
			String alias = iter.next();
			try
			{
				// store the name, kind and URL
				ctx.getMainItem().setValue("odata:name", alias);
				ctx.getMainItem().setValue("odata:kind", "FunctionImport");
				ctx.getMainItem().setValue("odata:url", alias);
				ctx.publishFeed();
			}
			catch (FeedException exp)
			{
				throw new FeedException("rsb:dataservices", exp.getMessage());
			}
		}
		// loop through the reportMap
		iter = reportMap.keySet().iterator();
		while (iter.hasNext())
		{
			String alias = iter.next();
			try
			{
				ctx.getMainItem().setValue("odata:name", alias + ".rse");
				ctx.getMainItem().setValue("odata:kind", "Event");
				ctx.getMainItem().setValue("odata:url", alias);
				ctx.publishFeed();
			}
			catch (FeedException exp)
			{
				throw new FeedException("rsb:dataservices", exp.getMessage());
			}
		}
	}

	/**
	 * Publishes one item per table with its container, name, allowed methods and one set of #
	 * properties per column, then one item per action with its description and one set per
	 * parameter.
	 */
	private static void writeTablesAndActions(
		ProcessContext ctx,
		String container,
		TreeMap<String, String> tableMap,
		TreeMap<String, String> actionMap
	) throws FeedException
	{
		// loop through the tableMap
		Iterator<String> iter = tableMap.keySet().iterator();
		while (iter.hasNext())
		{
			String alias = iter.next();
			String tablePath = tableMap.get(alias);
	
			TableInfo table = loadTableInfo(ctx, tablePath);
			ctx.getWriteItem().setValue("odata:container", container);
			ctx.setProperty("odata:table", alias);
			ctx.setProperty("odata:methods", table.methods);

			for (int i = 0; i < table.columns.size(); i++)
			{
				TableColumn col = table.columns.get(i);
				// The column alias, when not blank, is used in place of the column name; missing
				// values are sent as empty strings.
				ctx.setProperty("odata:cname#", Platform.orDefault(Platform.isBlank(col.alias) ? col.name : col.alias, ""));
				ctx.setProperty("odata:cdescription#", Platform.orDefault(col.description, ""));
				ctx.setProperty("odata:cdatatype#", Platform.orDefault(col.dataType, ""));
				ctx.setProperty("odata:csize#", Platform.orDefault(col.size, ""));
				ctx.setProperty("odata:iskey#", Platform.orDefault(col.isKey, ""));
				ctx.setProperty("odata:isnullable#", Platform.orDefault(col.nullable, ""));
				ctx.setProperty("odata:relationships#", Platform.orDefault(col.relationships, ""));
			}
			ctx.publishFeed();
		}

		iter = actionMap.keySet().iterator();
		while (iter.hasNext())
		{
			String alias = iter.next();
			String tablePath = actionMap.get(alias);

			// Action info is read with invokeInto instead of loadTableInfo, so no singleton check
			// runs here; odata:type is set to action just before publishing.
			InvokeParams input = ctx.createEmptyItem();
			input.setParam("name", tablePath);
			TableInfo table = new TableInfo();
			ctx.invokeInto("rsbGetInfo", input, table);
			ctx.getWriteItem().setValue("odata:container", container);
			ctx.setProperty("odata:action", alias);
			ctx.setProperty("odata:description", table.description);

			for (int i = 0; i < table.parameters.size(); i++)
			{
				ParameterInfo param = (ParameterInfo)table.parameters.elementAt(i);
				ctx.setProperty("odata:pname#", Platform.orDefault(param.name, ""));
				ctx.setProperty("odata:pdescription#", Platform.orDefault(param.description, ""));
				ctx.setProperty("odata:prequired#", Platform.orDefault(param.required, ""));
				ctx.setProperty("odata:pmode#", Platform.orDefault(param.mode, ""));
				ctx.setProperty("odata:pdefault#", Platform.orDefault(param.defaultValue, ""));
			}

			ctx.setProperty("odata:type", "action");
			ctx.publishFeed();
		}
	}

	/**
	 * Reads a script's info through rsbGetInfo into a new TableInfo. Any kind containing
	 * singleton, ignoring case, is marked Singleton, and the session state is told to format one
	 * entry; everything else is an EntitySet.
	 */
	private static TableInfo loadTableInfo(ProcessContext ctx, String tablePath) throws FeedException
	{
		InvokeParams input = ctx.createEmptyItem();
		input.setParam("name", tablePath);
		TableInfo table = new TableInfo();
		ctx.invokeIntoWith("rsbGetInfo", input, table, ctx.createEmptyItem());
		if (null != table.kind && table.kind.toLowerCase().contains("singleton"))
		{
			ctx.setProperty("odata:type", "singleton");
			ctx.setProperty("odata:kind", "Singleton");
			StringUtil.appendLine("FormatAsEntry", ((ScriptOperations)ctx).getSession().state);
		}
		else
		{
			ctx.setProperty("odata:type", "table");
			ctx.setProperty("odata:kind", "EntitySet");
		}
		return table;
	}

	/**
	 * Builds the forwarded request from a copy of _input without ds:* settings and, when present,
	 * a copy of _postdata added as a child. An operation registered under op: plus the path is
	 * invoked directly, otherwise the path is invoked as a script. A non-null dispatcher receives
	 * the results through ResultCallbackWrapper; writeEntityResponse passes its ResourceSegment
	 * this way and reads its value afterwards.
	 */
	private static void forwardPostRequest(ScriptContext c, ItemNode params, String path, RequestDispatcher dispatcher) throws FeedException
	{
		// forward the request to this resource
		ItemNode postData = c.findItem("_postdata");
		ItemNode requestInput = c.findItem("_input");
		ItemNode request = new ItemNode(false);
		if (null != requestInput)
		{
			// copy the input query information
			request.copyFrom(requestInput, true);
			request.removeMatching("ds:*");
		}
	
		if (null != postData)
		{
			// now copy the post data
			ItemNode postCopy = new ItemNode(false);
			postCopy.copyFrom(postData, true);
			request.addChildren(postCopy);
		}

		if (!Platform.isBlank(params.getText("odata:wsdl", true)))
			request.setValue("@wsdl", "true");

		if (null != c.findOperation("op:" + path))
			c.invokeFile((FileOperation)c.findOperation("op:" + path), request, null != dispatcher ? new ResultCallbackWrapper(dispatcher) : null, (ItemNode) null, params);
		else
			c.invoke(path, request, null != dispatcher ? new ResultCallbackWrapper(dispatcher) : null, (ItemNode) null, params);
	}

	/**
	 * Serves a GET on a table path. A second segment of $count asks only for the count and writes
	 * it raw; any other second segment selects that one field, written raw when followed by
	 * $value, as in Orders(1)/Name/$value, and otherwise wrapped by version and format below.
	 */
	private static void writeEntityResponse(ScriptContext c, ItemNode params, String tablePath, String path, TableInfo table, boolean isJson) throws FeedException
	{
		ResourceSegment colSeg = null;
		boolean customRender = false;
		
		// strip trailing slashes
		while (!Platform.isBlank(path) && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);

		// is this a specific field?
		String[] segments = splitPath(path);
		if (null != segments && segments.length > 1)
		{
			// the second segment is either $count or the name of a field
			if (Platform.isEqualIgnoreCase(segments[1], "$count"))
			{
				// we need to respond with the count of the table. 
				c.state.format = "null";
				params.setValue("odata:countonly", "true");
				
				colSeg = new ResourceSegment();
				colSeg.name = "count";
				customRender = true;
			}
			else
			{
				// select only the requested column
				c.state.format = "null";
				params.setValue("odata:select", segments[1]);

				colSeg = new ResourceSegment();
				colSeg.name = segments[1];
				if (segments.length > 2 && Platform.isEqualIgnoreCase(segments[2], "$value"))
					customRender = true;
			}
		}

		try
		{
			// we will just forward this request directly
			forwardPostRequest(c, params, tablePath, colSeg);
		}
		finally
		{ 
			// This runs even when the forward throws, so a requested segment that got no value
			// always sets status 404.
			if (null != colSeg && null == colSeg.value)
			{
				// no result was returned
				ContextHolder.current().getResponse().setStatus(404);
			}
		}
		
		try
		{
			// Output is written here only when a segment was requested, output exists and the
			// captured value is non-empty.
			if (null != colSeg && null != c.output && !StringUtil.isEmpty(colSeg.value))
			{
				if (customRender)
				{
					c.output.write(Platform.toBytes(colSeg.value));
					c.output.flush();
				}
				else
				{
					// Wrapped field output needs a non-blank odata:key parameter; without it, the
					// response is 404 with an error naming the table.
					if (!Platform.isBlank(c.getParams().getText("odata:key", true)))
					{
						String fieldName = colSeg.name;
						String value = colSeg.value;
						String fieldType = "string";
						// find the column to determine what type it is
						TableColumn column = table.findColumn(fieldName, true);
						if (null != column)
							fieldType = column.dataType;
						// The column's data type chooses the EDM type: datetime gives
						// Edm.DateTime, and a field with no matching column stays string, giving
						// Edm.String.
						String edmType = toEdmType(fieldType);

						// JSON 4.0 writes a context URL and the value; JSON 3.0 writes a metadata
						// URL ending in the EDM type; other JSON versions write an object with one
						// property named after the field. Atom 2.0 and 3.0 write one typed XML
						// element, Atom 4.0 fails with 415, and any other Atom version writes an
						// empty body.
						String defaultVersion = Platform.orDefault(c.getParams().getText("odata:defaultversion", true), "4.0");
						String context = buildMetadataUrl(defaultVersion, c.getParams().getText("odata:title", true));

						StringBuilder sb = new StringBuilder();
						if (isJson)
						{
							if (defaultVersion.equals("4.0"))
							{
								sb.append("{\"@odata.context\":\"").append(escapeJson(context)).append("\",");
								sb.append("\"value\":\"").append(escapeJson(value)).append("\"}");
							}
							else if (defaultVersion.equals("3.0"))
							{
								sb.append("{\"odata.metadata\":\"").append(escapeJson(context + edmType)).append("\",");
								sb.append("\"value\":\"").append(escapeJson(value)).append("\"}");
							}
							else
							{
								sb.append("{\"").append(escapeJson(fieldName)).append("\":\"").append(escapeJson(value)).append("\"}");
							}
						}
						else
						{
							if (defaultVersion.equals("3.0") || defaultVersion.equals("2.0"))
							{
								sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
								sb.append("<d:").append(escapeXml(fieldName)).append(" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"");
								sb.append(" m:type=\"").append(edmType).append("\">");
								sb.append(escapeXml(value));
								sb.append("</d:").append(escapeXml(fieldName)).append(">");
							}
							else if (defaultVersion.equals("4.0"))
							{
								ContextHolder.current().getResponse().setStatus(415);
								throw new FeedException("UnsupportedMediaType", "A supported MIME type could not be found that matches the acceptable MIME types for the request.");
							}
						}
						c.output.write(Platform.toBytes(sb.toString()));
						c.output.flush();
					}
					else
					{
						// return 404
						ContextHolder.current().getResponse().setStatus(404);

						// Error, seek by primary key
						String value = c.getParams().getText("odata:table", true);
						String errMsg = Platform.formatMessage("The request URI is not valid. " +
							"Since the segment '{0}' refers to a collection, " +
							"this must be the last segment in the request URI or it must be followed by an " +
							"function or action that can be bound to it otherwise all intermediate segments " +
							"must refer to a single resource.", new String[]{value});
						throw new FeedException("rsb:dataservices", errMsg);
					}
				}
			}
		}
		catch (Exception exp)
		{
			// Every failure in this block, including the 415 and collection-segment errors, is
			// rethrown under one code with formatted text.
			throw new FeedException("rsb:dataservices", ExceptionFormatter.format(exp));
		}
	}

	private static String escapeJson(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				case '<': case '>': case '&':
					sb.append(String.format("\\u%04x", (int) ch)); break;
				default:
					if (ch < 0x20)
						sb.append(String.format("\\u%04x", (int) ch));
					else
						sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces the five XML special characters with entities; null returns null.
	 */
	private static String escapeXml(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	private static String buildMetadataUrl(String version, String title)
	{
		// request = http://localhost/db.rsd/$metadata
		RequestInfo request = null != ContextHolder.current() ? ContextHolder.current().getRequest() : null;
		String base = "";
		String path = title;
		if (null != request)
		{
			base = request.getUrl();
			path = request.getPath();
		}
		int pos = base.indexOf(".rsc");
		if (pos > -1)
		{
			base = base.substring(0, pos + 4) + "/";
		}
		String context = base + "$metadata#";
		if (version != null && version.equals("4.0"))
		{
			if (path.startsWith("/"))
				context += path.substring(1);
			else
				context += path;
		}
		return context;
	}

	/**
	 * Square brackets are removed before matching, so [Orders] matches the name Orders, ignoring
	 * case. With operations configured, the first matching operation path is returned and no match
	 * throws; without them, the name is passed to toName and .rsd is appended.
	 */
	private static String resolveTablePath(ProcessContext ctx, String tableName) throws FeedException
	{
		if (Platform.isBlank(tableName))
			return "";
		
		String tableTarget = tableName.replace("[", "").replace("]", "");

		int operationCount = ctx.getIntProperty("ds:operation");
		if (operationCount > 0)
		{
			for (int i = 0; i < operationCount; i++)
			{
				String targetName = ctx.getIndexedProperty("ds:name", i);
				if (!Platform.isBlank(targetName) && tableTarget.equalsIgnoreCase(targetName))
					return ctx.getIndexedProperty("ds:operation", i);
			}
			throw new FeedException("DataServices", "Resource not found for the segment '" + tableName + "'");
		}
		else
		{
			return Platform.toName(tableName) + ".rsd";
		}
	}

	/**
	 * Maps a column type name, ignoring case, to an EDM type name; null and unknown names map to
	 * Edm.String.
	 */
	private static String toEdmType(String fieldType)
	{
		if (fieldType == null)
			return "Edm.String";
		String type = fieldType.toLowerCase();
		if (type.equals("string"))
		{
			return "Edm.String";
		}
		else if (type.equals("datetime") || type.equals("date"))
		{
			return "Edm.DateTime";
		}
		else if (type.equals("int") || type.equals("integer"))
		{
			return "Edm.Int32";
		}
		else if (type.equals("bool") || type.equals("boolean"))
		{
			return "Edm.Boolean";
		}
		else if (type.equals("double"))
		{
			return "Edm.Double";
		}
		else if (type.equals("decimal"))
		{
			return "Edm.Decimal";
		}
		else if (type.equals("binary") || type.equals("base64binary") || type.equals("hexbinary"))
		{
			return "Edm.Binary";
		}
		else
		{
			return "Edm.String";
		}
	}

	/**
	 * Copies six configured ds:* settings into odata:* request parameters, with serverbaseurl
	 * stored as odata:link; a blank setting leaves any existing parameter untouched.
	 */
	private static ItemNode applyRequestOptions(ScriptContext c, ProcessContext a) throws FeedException
	{
		ItemNode reqParams = c.getParams();
		if (!Platform.isBlank(a.getStringProperty("ds:defaultversion")))
			reqParams.setValue("odata:defaultversion", a.getStringProperty("ds:defaultversion"));
		if (!Platform.isBlank(a.getStringProperty("ds:datetimeformat")))
			reqParams.setValue("odata:datetimeformat", a.getStringProperty("ds:datetimeformat"));
		if (!Platform.isBlank(a.getStringProperty("ds:appname")))
			reqParams.setValue("odata:appname", a.getStringProperty("ds:appname"));
		if (!Platform.isBlank(a.getStringProperty("ds:serverbaseurl")))
			reqParams.setValue("odata:link", a.getStringProperty("ds:serverbaseurl"));
		if (!Platform.isBlank(a.getStringProperty("ds:atomdisablersbinfo")))
			reqParams.setValue("odata:atomdisablersbinfo", a.getStringProperty("ds:atomdisablersbinfo"));
		if (!Platform.isBlank(a.getStringProperty("ds:isfreelicense")))
			reqParams.setValue("odata:isfreelicense", a.getStringProperty("ds:isfreelicense"));
		return reqParams;
	}

	/**
	 * Splits on slashes outside quotes. Quote characters are dropped, segments are trimmed and
	 * blank ones skipped, so a/'x/y'/ /b gives a, x/y and b. An unclosed quote keeps the rest of
	 * the string in the last segment, and blank input gives an empty array.
	 */
	private static String[] splitPath(String s)
	{
		if (!Platform.isBlank(s))
		{ 
			Vector<String> segments = new Vector<String>();
			StringBuilder segment = new StringBuilder();
			boolean inSegment = false;
			char segmentChar = 0;
			for (int i = 0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				if (inSegment)
				{
					if (c == segmentChar)
					{
						inSegment = false;
						segmentChar = 0;
					}
					else
					{
						segment.append(c);
					}
				}
				else
				{
					if (c == '\"' || c == '\'')
					{
						inSegment = true;
						segmentChar = c;
					}
					else if (c == '/')
					{
						// end of the current segment
						String value = segment.toString().trim();
						segment = new StringBuilder();
						if (!Platform.isBlank(value))
							segments.add(value);
					}
					else
					{
						segment.append(c);
					}
				}
			}
			// The text after the last slash has no closing slash, so it is added here.
			if (segment.length() > 0)
			{
				String value = segment.toString().trim();
				if (!Platform.isBlank(value))
					segments.add(value);
			}
			return segments.toArray(new String[segments.size()]);
		}
		else
		{
			return new String[0];
		}
	}
	
}
