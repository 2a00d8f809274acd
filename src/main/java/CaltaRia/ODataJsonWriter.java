/*
 * The base formatter drives these methods in order. applyRequestHeaders decides single-entity mode
 * first, writeFeedHeader opens the wrapper, writeEntry appends one object per row, and
 * writeFeedFooter closes the wrapper and flushes. The rows counter, shared by these methods,
 * places the commas and refuses a second row in single mode.
 */
package CaltaRia;

import java.util.Enumeration;

/**
 * The JSON formatter of OData entities (handlers odata_json, odata_action_json): the rows of a
 * table as {"@odata.context": ..., "value": [...]} (4.0), {"odata.metadata": ..., "value": [...]}
 * (3.0) or {"d": {"results": [...]}} (2.0); one entity by key as the object alone. Columns, keys,
 * $select and $top as AtomFeedWriter reads them from the script's info block.
 */
public class ODataJsonWriter extends AtomFeedWriter
{
	private boolean single = false;
	private int rows = 0;

	@Override
	protected boolean isJson()
	{
		return true;
	}

	@Override
	public void applyRequestHeaders(ScriptContext context) throws ExecException
	{
		super.applyRequestHeaders(context);
		// Either the item query flag or entry formatting switches on single mode; a missing flag
		// reads as false.
		single = Platform.toBoolean(params.getValue("odata:itemquery"), false) || formatAsEntry;
	}

	private String contextUrl()
	{
		return baseUrl + "$metadata#" + title + (single ? "/$entity" : "");
	}

	@Override
	protected void writeFeedHeader(ScriptContext context, ItemNode item) throws ExecException
	{
		if (single) {
			return;
		}
		if (version >= VERSION_4) {
			buffer.append("{\"@odata.context\": \"").append(TextEscaper.escape(contextUrl())).append("\"");
			if (Platform.toBoolean(params.findValue("odata:count", true), false)) {
				// Written only when odata:count is true, with odata:return_count as the value and
				// 0 as the default.
				buffer.append(", \"@odata.count\": ").append(Platform.toInt(params.findValue("odata:return_count", true), 0));
			}
			buffer.append(", \"value\": [");
		} else if (version >= VERSION_3) {
			buffer.append("{\"odata.metadata\": \"").append(TextEscaper.escape(contextUrl())).append("\", \"value\": [");
		} else {
			buffer.append("{\"d\": {\"results\": [");
		}
	}

	@Override
	protected void writeEntry(ScriptContext context, ItemNode item) throws ExecException
	{
		// Checked before anything is written, so a second row never reaches the buffer.
		if (single && rows > 0) {
			useServerErrorCode = true;
			throw new ExecException("rsb:dataservices", "Multiple entries found for key-based query.");
		}
		// Called before keyPredicate is read for the entity id below.
		writeKeyPredicate(item);
		// Adds no separator in single mode, a newline before the first row, and comma plus newline
		// before each later row.
		buffer.append(single ? "" : rows > 0 ? ",\n" : "\n").append("{");
		rows++;
		if (version >= VERSION_4) {
			if (single) {
				buffer.append("\"@odata.context\": \"").append(TextEscaper.escape(contextUrl())).append("\", ");
			}
			buffer.append("\"@odata.id\": \"").append(TextEscaper.escape(baseUrl + title + keyPredicate)).append("\"");
		} else {
			buffer.append("\"__metadata\": {\"uri\": \"").append(TextEscaper.escape(baseUrl + title + keyPredicate)).append("\"}");
		}
		// Raw mode walks the item's own names and types every value as string. Otherwise
		// propertyMap supplies the keys and their mapped names and types.
		Enumeration keys = useRawProperties ? item.getNames(null).elements() : propertyMap.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String name = useRawProperties ? key : getMappedName(key);
			// When a $select list lacks *, unlisted properties are skipped. Names are lowercased
			// for the lookup, so the selected keys must be lowercase.
			if (selectedProperties.size() > 0 && !selectedProperties.containsKey("*") && !selectedProperties.containsKey(name.toLowerCase())) {
				continue;
			}
			String value = item.getValue(key);
			// Falls back to the mapped name when the item has no value under the original key.
			if (value == null) {
				value = item.getValue(name);
			}
			appendSeparator();
			writeTypedProperty(name, useRawProperties ? "string" : getMappedType(key), value, buffer);
		}
		buffer.append("}");
	}

	@Override
	protected void writeFeedFooter(ScriptContext context) throws ExecException
	{
		if (formatAsEntry && !single) {
			return; // an error body was written instead
		}
		if (!single) {
			// Closes the array and the object, plus the extra d wrapper below version 3.
			buffer.append(version >= VERSION_3 ? "\n]}\n" : "\n]}}\n");
		}
		flushBuffer(context);
	}
}
