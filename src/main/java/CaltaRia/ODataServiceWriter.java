package CaltaRia;

/**
 * The formatter of the OData service document (handlers dsdefault: AtomPub XML, dsdefault_json)
 * and of $metadata (handler dsmetadata: CSDL XML), over the rows ODataService publishes: for the
 * service document odata:name, odata:kind, odata:url; for $metadata a table's odata:table,
 * odata:cname#, odata:cdatatype#, odata:iskey#, odata:isnullable#, or an action's odata:action,
 * odata:pname#.
 */
public class ODataServiceWriter extends AtomFeedWriter
{
	private final String handler;
	private StringBuffer sets = new StringBuffer();
	private int rows = 0;

	public ODataServiceWriter(String handler)
	{
		this.handler = handler;
	}

	@Override
	protected boolean isJson()
	{
		return handler.equals("dsdefault_json");
	}

	@Override
	protected String getContentType(ScriptContext c) throws ExecException
	{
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
		return link.endsWith("/") ? link : link + "/";
	}

	/** An Edm type name of the column type, for CSDL. */
	private String edmType(String type)
	{
		String edm = mapEdmType(null, type == null ? "string" : type);
		return edm.startsWith("Edm.") ? edm : "Edm." + edm;
	}

	@Override
	public void writeEntity(ScriptContext context, ItemNode item) throws ExecException
	{
		if (rows++ == 0) {
			writeStart();
		}
		String name = StringUtil.escapeXml(item.getValue("odata:name"));
		if (handler.equals("dsdefault_json")) {
			buffer.append(rows > 1 ? ",\n" : "\n").append("{");
			writeStringProperty("name", item.getValue("odata:name"));
			appendSeparator();
			writeStringProperty("kind", Platform.orDefault(item.getValue("odata:kind"), "EntitySet"));
			appendSeparator();
			writeStringProperty("url", item.getValue("odata:url"));
			buffer.append("}");
		} else if (handler.equals("dsdefault")) {
			buffer.append("    <collection href=\"").append(StringUtil.escapeXml(item.getValue("odata:url"))).append("\"><atom:title>").append(name).append("</atom:title></collection>\n");
		} else if (item.getValue("odata:action") != null) {
			String action = StringUtil.escapeXml(item.getValue("odata:action"));
			buffer.append("      <Action Name=\"").append(action).append("\">\n");
			for (int i = 1; i <= item.getValueCount("odata:pname"); i++) {
				buffer.append("        <Parameter Name=\"").append(StringUtil.escapeXml(item.getValueAt("odata:pname", i))).append("\" Type=\"Edm.String\"/>\n");
			}
			buffer.append("      </Action>\n");
			sets.append("        <").append(getOperationImportTag()).append(" Name=\"").append(action).append("\" Action=\"").append(StringUtil.escapeXml(schema())).append('.').append(action).append("\"/>\n");
		} else {
			String table = StringUtil.escapeXml(item.getValue("odata:table"));
			buffer.append("      <EntityType Name=\"").append(table).append("\">\n        <Key>");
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
			sets.append("        <EntitySet Name=\"").append(table).append("\" EntityType=\"").append(StringUtil.escapeXml(schema())).append('.').append(table).append("\"/>\n");
		}
	}

	private String schema()
	{
		return Platform.orDefault(params.getValue("odata:schema"), containerName + "Schema");
	}

	private void writeStart()
	{
		if (handler.equals("dsdefault_json")) {
			buffer.append("{\"@odata.context\": \"").append(TextEscaper.escape(serviceUrl())).append("$metadata\", \"value\": [");
		} else if (handler.equals("dsdefault")) {
			buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<service xmlns=\"").append(NS_APP).append("\" xmlns:atom=\"").append(NS_ATOM)
				.append("\" xml:base=\"").append(StringUtil.escapeXml(serviceUrl())).append("\">\n  <workspace>\n    <atom:title>Default</atom:title>\n");
		} else if (version >= VERSION_4) {
			buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\">\n  <edmx:DataServices>\n")
				.append("    <Schema Namespace=\"").append(StringUtil.escapeXml(schema())).append("\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">\n");
		} else {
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
		if (rows == 0) {
			writeStart();
		}
		if (handler.equals("dsdefault_json")) {
			buffer.append("\n]}\n");
		} else if (handler.equals("dsdefault")) {
			buffer.append("  </workspace>\n</service>\n");
		} else {
			buffer.append("      <EntityContainer Name=\"").append(StringUtil.escapeXml(containerName)).append("\"")
				.append(version >= VERSION_4 ? "" : " m:IsDefaultEntityContainer=\"true\"").append(">\n")
				.append(sets).append("      </EntityContainer>\n    </Schema>\n  </edmx:DataServices>\n</edmx:Edmx>\n");
		}
		flushBuffer(context);
	}
}
