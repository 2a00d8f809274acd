/*
 * Holds an operation's descriptor as public fields and vectors that its owner fills in. It serves
 * that descriptor three ways: as a settings lookup over the parallel paramNames and paramValues
 * vectors, as an input item built from the declared inputs and the request, and as an XML info
 * block. fetch simply calls run, and both render and getDeserialized go through getInfoXml.
 */
package CaltaRia;

import java.util.Vector;

/**
 * The descriptor of an operation (its info block): title, methods, inputs, outputs, columns and
 * settings.
 */
public class OperationHandler
{
	public String name, file, title, description, url, namespace, role, user, database, keyName, method;
	/** The OData entity container the script names (ODataService). */
	public String containerName;
	public String methodsList = "", propertiesList = "";
	public boolean implicit = false;
	public Vector columns = new Vector(), inputs = new Vector(), outputs = new Vector();
	public Vector paramNames = new Vector(), paramValues = new Vector();

	public OperationHandler(String name, String file)
	{
		this.name = name;
		this.file = file;
	}

	public OperationHandler getInfo() { return this; }
	public String getDefaultPrefix() { return "rsb"; }
	public String getDeserialized() { return getInfoXml(); }
	/**
	 * Builds a list separated by comma and space, so adding GET and then POST gives "GET, POST".
	 */
	public void addMethod(String method, ScriptNode node) { methodsList = methodsList.length() == 0 ? method : methodsList + ", " + method; }

	/** The value of a setting of the operation (a paramName of the info block), or the default. */
	public String getSetting(String key, String defaultValue)
	{
		// paramNames and paramValues must stay aligned by index. The first matching name wins, so
		// a duplicate key later in the list is never read.
		int i = paramNames.indexOf(key);
		return i < 0 ? defaultValue : (String) paramValues.get(i);
	}

	/** The input of the operation at the path: its declared inputs read from the request. */
	public ItemNode run(String path, ScriptContext context)
	{
		ItemNode input = new ItemNode();
		for (int i = 0; i < inputs.size(); i++) {
			String name = ((InfoColumn) inputs.get(i)).name;
			String value = context.getInput().getValue(name);
			// A request value takes priority and the declared default is used only when the
			// request has none. An input with neither is left out of the item.
			if (value == null) {
				value = ((InfoColumn) inputs.get(i)).defaultValue;
			}
			if (value != null) {
				input.setValue(Platform.qualifyName(name), value);
			}
		}
		return input;
	}

	public ItemNode fetch(String path, ScriptContext context) { return run(path, context); }

	/** Writes the info block (info mode). */
	public void render(ScriptContext context) throws ExecException { context.write(getInfoXml()); }
	public String getName() { return name; }
	public String getTitle() { return title == null ? name : title; }
	public String getDescription() { return description == null ? "" : description; }
	public String getMethods() { return methodsList; }
	public void setMethods(String methods) { this.methodsList = methods; }

	/** The info block as an element. */
	public String getInfoXml()
	{
		// Only the title is written as an attribute, and inputs and outputs contribute just their
		// XML-escaped names.
		StringBuilder sb = new StringBuilder("<rsb:info xmlns:rsb=\"http://www.vendor.example/ns?Ops/v2/\" title=\"" + StringUtils.escapeXml(getTitle()) + "\">\n");
		for (int i = 0; i < inputs.size(); i++) {
			sb.append("  <input name=\"").append(StringUtils.escapeXml(((InfoColumn) inputs.get(i)).name)).append("\"/>\n");
		}
		for (int i = 0; i < outputs.size(); i++) {
			sb.append("  <output name=\"").append(StringUtils.escapeXml(((InfoColumn) outputs.get(i)).name)).append("\"/>\n");
		}
		return sb.append("</rsb:info>\n").toString();
	}
}
