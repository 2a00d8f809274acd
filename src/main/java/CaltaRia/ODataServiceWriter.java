/*
 * Builds a description of the service across rows. writeEntity runs once per published row and
 * writes the opening on the first one, and processRequest closes the document and flushes. For the
 * XML and JSON service lists, each row goes straight into buffer; CSDL also collects entity sets
 * and action imports in sets for the EntityContainer. The OpenAPI handlers instead fill paths and
 * sets, the schemas, and assemble the whole document in processRequest. rows, paths and sets live
 * on the instance, so one instance serves one response.
 */
package CaltaRia;

/**
 * The formatter of the OData service document (handlers dsdefault: AtomPub XML, dsdefault_json)
 * and of $metadata (handler dsmetadata: CSDL XML), over the rows ODataService publishes: for the
 * service document odata:name, odata:kind, odata:url; for $metadata a table's odata:table,
 * odata:cname#, odata:cdatatype#, odata:iskey#, odata:isnullable#, or an action's odata:action,
 * odata:pname#. The handlers swagger ($swagger: OpenAPI 2.0) and oas ($oas: OpenAPI 3.0) describe the
 * same rows as JSON: a path for the entity set, one for an entity by key, one for each action.
 */
public class ODataServiceWriter extends AtomFeedWriter
{
	/**
	 * Chooses the branch in every method: dsdefault, dsdefault_json, swagger or oas. Any other
	 * value gets CSDL $metadata.
	 */
	private final String handler;
	/**
	 * For CSDL, holds the EntitySet and action import elements of the EntityContainer. For
	 * OpenAPI, holds the schema of each table.
	 */
	private StringBuffer sets = new StringBuffer();
	/**
	 * OpenAPI path entries, joined by commas as they are added.
	 */
	private StringBuffer paths = new StringBuffer();
	/**
	 * Rows written so far. A 0 in processRequest means no row came, so the opening is written
	 * there.
	 */
	private int rows = 0;

	public ODataServiceWriter(String handler)
	{
		this.handler = handler;
	}

	@Override
	protected boolean isJson()
	{
		// OpenAPI documents are JSON too, so they get the base JSON content type.
		return handler.equals("dsdefault_json") || isOpenApi();
	}

	private boolean isOpenApi()
	{
		return handler.equals("swagger") || handler.equals("oas");
	}

	/** The JSON schema of a column type. */
	private static String jsonType(String type)
	{
		// Null and unknown types fall back to string. Matching ignores case, so INT and Int both
		// give integer.
		String t = type == null ? "string" : type.toLowerCase();
		if (t.equals("int") || t.equals("integer") || t.equals("long")) {
			return "{\"type\": \"integer\"}";
		}
		if (t.equals("double") || t.equals("decimal")) {
			return "{\"type\": \"number\"}";
		}
		if (t.equals("bool") || t.equals("boolean")) {
			return "{\"type\": \"boolean\"}";
		}
		// datetime and date stay strings with a format, since JSON Schema has no date type.
		return t.equals("datetime") ? "{\"type\": \"string\", \"format\": \"date-time\"}" : t.equals("date") ? "{\"type\": \"string\", \"format\": \"date\"}" : "{\"type\": \"string\"}";
	}

	/** An OpenAPI operation answering 200 with the schema (or no content). */
	private String operation(String summary, String parameters, String schema, String body)
	{
		// The parameters text is inserted raw, so callers pass already-built JSON parameter
		// objects joined by commas.
		StringBuilder op = new StringBuilder("{\"summary\": \"").append(TextEscaper.escape(summary)).append("\", \"parameters\": [").append(parameters).append("]");
		boolean v3 = handler.equals("oas");
		// Only OpenAPI 3.0 has requestBody. For 2.0, the body travels as an in: body parameter
		// built by writePaths.
		if (body != null && v3) {
			op.append(", \"requestBody\": {\"content\": {\"application/json\": {\"schema\": ").append(body).append("}}}");
		}
		op.append(", \"responses\": {\"200\": {\"description\": \"OK\"");
		if (schema != null) {
			// 3.0 nests the schema under content by media type; 2.0 puts it directly on the
			// response.
			op.append(v3 ? ", \"content\": {\"application/json\": {\"schema\": " + schema + "}}" : ", \"schema\": " + schema);
		}
		// Closes the 200 response, the responses object and the operation.
		return op.append("}}}").toString();
	}

	/** An OpenAPI parameter in the path, query or (2.0) body. */
	private String parameter(String name, String in, String schema, boolean required)
	{
		// 3.0 always nests the type under schema, and 2.0 does so only for body. Otherwise 2.0
		// inlines the schema's members by stripping its braces, so {"type": "integer"} becomes
		// "type": "integer".
		String type = handler.equals("oas") || in.equals("body") ? "\"schema\": " + schema : schema.substring(1, schema.length() - 1);
		return "{\"name\": \"" + TextEscaper.escape(name) + "\", \"in\": \"" + in + "\", \"required\": " + required + ", " + type + "}";
	}

	/** The paths of a table: the entity set (GET, POST) and an entity by key (GET, PUT, PATCH, DELETE). */
	private void writePaths(ItemNode item)
	{
		String table = item.getValue("odata:table");
		// A reference to the table's schema, under components/schemas for 3.0 and under
		// definitions for 2.0.
		String ref = "{\"$ref\": \"#/" + (handler.equals("oas") ? "components/schemas/" : "definitions/") + TextEscaper.escape(table) + "\"}";
		StringBuilder key = new StringBuilder(), keyParameters = new StringBuilder(), properties = new StringBuilder();
		// Columns are 1-based: odata:cname#1 pairs with odata:cdatatype#1 and odata:iskey#1.
		for (int i = 1; i <= item.getValueCount("odata:cname"); i++) {
			String name = item.getValueAt("odata:cname", i);
			properties.append(i > 1 ? ", " : "").append('"').append(TextEscaper.escape(name)).append("\": ").append(jsonType(item.getValueAt("odata:cdatatype", i)));
			if (Platform.toBoolean(item.getValueAt("odata:iskey", i), false)) {
				// Builds the key segment. Key columns Id and Region give Id={Id},Region={Region},
				// which becomes the path /T(Id={Id},Region={Region}).
				key.append(key.length() > 0 ? "," : "").append(name).append("={").append(name).append('}');
				keyParameters.append(keyParameters.length() > 0 ? ", " : "").append(parameter(name, "path", jsonType(item.getValueAt("odata:cdatatype", i)), true));
			}
		}
		// Reads of the entity set take $top, $skip, $filter and $select as optional query
		// parameters.
		String query = parameter("$top", "query", "{\"type\": \"integer\"}", false) + ", " + parameter("$skip", "query", "{\"type\": \"integer\"}", false)
			+ ", " + parameter("$filter", "query", "{\"type\": \"string\"}", false) + ", " + parameter("$select", "query", "{\"type\": \"string\"}", false);
		// Empty for 3.0, where the body goes in requestBody instead.
		String body = handler.equals("oas") ? "" : parameter("body", "body", ref, true);
		// The GET response schema: an object whose value array holds entities of the table.
		String list = "{\"type\": \"object\", \"properties\": {\"value\": {\"type\": \"array\", \"items\": " + ref + "}}}";
		// GET on the set returns the list; POST takes one entity and returns one.
		paths.append(paths.length() > 0 ? ",\n" : "\n").append("\"/").append(TextEscaper.escape(table)).append("\": {\"get\": ").append(operation("Reads " + table, query, list, null))
			.append(", \"post\": ").append(operation("Adds to " + table, body, ref, ref)).append('}');
		// A table with no key column gets no by-key path.
		if (key.length() > 0) {
			// PUT and PATCH take the keys plus, for 2.0, the body parameter. GET and DELETE take
			// only the keys.
			String keyBody = keyParameters + (body.length() > 0 ? ", " + body : "");
			paths.append(",\n\"/").append(TextEscaper.escape(table)).append('(').append(TextEscaper.escape(key.toString())).append(")\": {\"get\": ").append(operation("Reads one of " + table, keyParameters.toString(), ref, null))
				.append(", \"put\": ").append(operation("Replaces one of " + table, keyBody, null, ref))
				.append(", \"patch\": ").append(operation("Changes one of " + table, keyBody, null, ref))
				.append(", \"delete\": ").append(operation("Deletes one of " + table, keyParameters.toString(), null, null)).append('}');
		}
		// The table's schema, built from its properties with their JSON types, for definitions or
		// components.
		sets.append(sets.length() > 0 ? ",\n" : "\n").append('"').append(TextEscaper.escape(table)).append("\": {\"type\": \"object\", \"properties\": {").append(properties).append("}}");
	}

	/** The path of an action: POST with its inputs as query parameters. */
	private void writeActionPath(ItemNode item)
	{
		String action = item.getValue("odata:action");
		StringBuilder parameters = new StringBuilder();
		// Each action input is a string query parameter, required when odata:prequired#i is true.
		for (int i = 1; i <= item.getValueCount("odata:pname"); i++) {
			parameters.append(i > 1 ? ", " : "").append(parameter(item.getValueAt("odata:pname", i), "query", "{\"type\": \"string\"}", Platform.toBoolean(item.getValueAt("odata:prequired", i), false)));
		}
		// Actions are POST only. The summary is odata:description, or the action name when that is
		// missing, and the 200 response has no schema.
		paths.append(paths.length() > 0 ? ",\n" : "\n").append("\"/").append(TextEscaper.escape(action)).append("\": {\"post\": ")
			.append(operation(Platform.orDefault(item.getValue("odata:description"), action), parameters.toString(), null, null)).append('}');
	}

	@Override
	protected String getContentType(ScriptContext c) throws ExecException
	{
		// The service document and CSDL are XML with a fixed utf-8 type.
		return isJson() ? super.getContentType(c) : "application/xml;charset=utf-8";
	}

	/** The address of the service: the request's link up to the script. */
	private String serviceUrl()
	{
		String link = Platform.nullToEmpty(params.getValue("odata:link"));
		int end = link.indexOf('?');
		link = end < 0 ? link : link.substring(0, end);
		String path = Platform.nullToEmpty(params.getValue("odata:path"));
		if (path.length() > 0 && link.endsWith(path)) {
			link = link.substring(0, link.length() - path.length());
		}
		// Always ends in a slash. Callers rely on this when they append $metadata or cut off the
		// last character.
		return link.endsWith("/") ? link : link + "/";
	}

	/** An Edm type name of the column type, for CSDL. */
	private String edmType(String type)
	{
		String edm = mapEdmType(null, type == null ? "string" : type);
		// Prefixes Edm. when mapEdmType returns a bare name, so Int32 and Edm.Int32 both give
		// Edm.Int32.
		return edm.startsWith("Edm.") ? edm : "Edm." + edm;
	}

	@Override
	public void writeEntity(ScriptContext context, ItemNode item) throws ExecException
	{
		// The first row opens the document. Because rows is incremented here, it is 1 in the rest
		// of the method for the first row.
		if (rows++ == 0) {
			writeStart();
		}
		// Escaped for XML; only the dsdefault branch uses it.
		String name = StringUtil.escapeXml(item.getValue("odata:name"));
		if (isOpenApi()) {
			// A row naming an action describes an action; any other row describes a table.
			if (item.getValue("odata:action") != null) {
				writeActionPath(item);
			} else {
				writePaths(item);
			}
		} else if (handler.equals("dsdefault_json")) {
			// Comma and newline before every row but the first.
			buffer.append(rows > 1 ? ",\n" : "\n").append("{");
			writeStringProperty("name", item.getValue("odata:name"));
			appendSeparator();
			// kind defaults to EntitySet when the row gives none.
			writeStringProperty("kind", Platform.orDefault(item.getValue("odata:kind"), "EntitySet"));
			appendSeparator();
			writeStringProperty("url", item.getValue("odata:url"));
			buffer.append("}");
		} else if (handler.equals("dsdefault")) {
			// One collection per set, titled by its name and linked by its url.
			buffer.append("    <collection href=\"").append(StringUtil.escapeXml(item.getValue("odata:url"))).append("\"><atom:title>").append(name).append("</atom:title></collection>\n");
		} else if (item.getValue("odata:action") != null) {
			String action = StringUtil.escapeXml(item.getValue("odata:action"));
			buffer.append("      <Action Name=\"").append(action).append("\">\n");
			for (int i = 1; i <= item.getValueCount("odata:pname"); i++) {
				// Every action parameter is typed Edm.String.
				buffer.append("        <Parameter Name=\"").append(StringUtil.escapeXml(item.getValueAt("odata:pname", i))).append("\" Type=\"Edm.String\"/>\n");
			}
			buffer.append("      </Action>\n");
			// The import names the action qualified by the schema namespace, and
			// getOperationImportTag chooses the element tag.
			sets.append("        <").append(getOperationImportTag()).append(" Name=\"").append(action).append("\" Action=\"").append(StringUtil.escapeXml(schema())).append('.').append(action).append("\"/>\n");
		} else {
			String table = StringUtil.escapeXml(item.getValue("odata:table"));
			buffer.append("      <EntityType Name=\"").append(table).append("\">\n        <Key>");
			// Key lists only the columns flagged odata:iskey; when none is flagged, the Key
			// element is empty.
			for (int i = 1; i <= item.getValueCount("odata:cname"); i++) {
				if (Platform.toBoolean(item.getValueAt("odata:iskey", i), false)) {
					buffer.append("<PropertyRef Name=\"").append(StringUtil.escapeXml(item.getValueAt("odata:cname", i))).append("\"/>");
				}
			}
			buffer.append("</Key>\n");
			for (int i = 1; i <= item.getValueCount("odata:cname"); i++) {
				buffer.append("        <Property Name=\"").append(StringUtil.escapeXml(item.getValueAt("odata:cname", i)))
					.append("\" Type=\"").append(edmType(item.getValueAt("odata:cdatatype", i)))
					.append("\" Nullable=\"").append(Platform.toBoolean(item.getValueAt("odata:isnullable", i), true)).append("\"/>\n");
			}
			buffer.append("      </EntityType>\n");
			// The matching EntitySet goes to sets, which is written inside the EntityContainer at
			// the end.
			sets.append("        <EntitySet Name=\"").append(table).append("\" EntityType=\"").append(StringUtil.escapeXml(schema())).append('.').append(table).append("\"/>\n");
		}
	}

	private String schema()
	{
		// For example, with no odata:schema, a containerName of Shop gives ShopSchema.
		return Platform.orDefault(params.getValue("odata:schema"), containerName + "Schema");
	}

	private void writeStart()
	{
		if (isOpenApi()) {
			return; // written whole at the end
		}
		if (handler.equals("dsdefault_json")) {
			// The JSON service list starts with its context URL, the service address followed by
			// $metadata.
			buffer.append("{\"@odata.context\": \"").append(TextEscaper.escape(serviceUrl())).append("$metadata\", \"value\": [");
		} else if (handler.equals("dsdefault")) {
			// AtomPub service with one Default workspace. Its xml:base is the service address,
			// against which the collection hrefs resolve.
			buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<service xmlns=\"").append(NS_APP).append("\" xmlns:atom=\"").append(NS_ATOM)
				.append("\" xml:base=\"").append(StringUtil.escapeXml(serviceUrl())).append("\">\n  <workspace>\n    <atom:title>Default</atom:title>\n");
		} else if (version >= VERSION_4) {
			// CSDL 4.0 envelope, left with its Schema element open; writeEntity adds types into
			// it.
			buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\">\n  <edmx:DataServices>\n")
				.append("    <Schema Namespace=\"").append(StringUtil.escapeXml(schema())).append("\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">\n");
		} else {
			// Below 4.0, the Edmx 1.0 envelope carries the DataServiceVersion attribute and
			// declares the m prefix.
			buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">\n")
				.append("  <edmx:DataServices m:DataServiceVersion=\"").append(versionString).append("\" xmlns:m=\"").append(NS_DATASERVICES_METADATA).append("\">\n")
				.append("    <Schema Namespace=\"").append(StringUtil.escapeXml(schema())).append("\" xmlns=\"http://schemas.microsoft.com/ado/2008/09/edm\">\n");
		}
	}

	@Override
	public void processRequest(ScriptContext context) throws ExecException
	{
		if (formatAsEntry) {
			return; // an error body was written instead
		}
		// An empty result still gets a complete document, opened here.
		if (rows == 0) {
			writeStart();
		}
		if (isOpenApi()) {
			String url = serviceUrl();
			String info = "\"info\": {\"title\": \"" + TextEscaper.escape(containerName) + "\", \"version\": \"" + versionString + "\"}";
			if (handler.equals("oas")) {
				buffer.append("{\"openapi\": \"3.0.0\", ").append(info).append(", \"servers\": [{\"url\": \"").append(TextEscaper.escape(url.substring(0, url.length() - 1))).append("\"}],\n\"paths\": {")
					.append(paths).append("},\n\"components\": {\"schemas\": {").append(sets).append("}}}\n");
			} else {
				java.net.URI uri = java.net.URI.create(url);
				buffer.append("{\"swagger\": \"2.0\", ").append(info).append(", \"host\": \"").append(TextEscaper.escape(uri.getAuthority())).append("\", \"basePath\": \"")
					.append(TextEscaper.escape(uri.getPath().substring(0, uri.getPath().length() - 1))).append("\", \"schemes\": [\"").append(uri.getScheme()).append("\"],\n\"paths\": {")
					.append(paths).append("},\n\"definitions\": {").append(sets).append("}}\n");
			}
		} else if (handler.equals("dsdefault_json")) {
			// Closes the value array and the object.
			buffer.append("\n]}\n");
		} else if (handler.equals("dsdefault")) {
			buffer.append("  </workspace>\n</service>\n");
		} else {
			// The 4.0 container leaves out m:IsDefaultEntityContainer, since the m prefix is
			// declared only in the older envelope.
			buffer.append("      <EntityContainer Name=\"").append(StringUtil.escapeXml(containerName)).append("\"")
				.append(version >= VERSION_4 ? "" : " m:IsDefaultEntityContainer=\"true\"").append(">\n")
				.append(sets).append("      </EntityContainer>\n    </Schema>\n  </edmx:DataServices>\n</edmx:Edmx>\n");
		}
		flushBuffer(context);
	}
}
