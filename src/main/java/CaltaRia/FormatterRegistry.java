/*
 * Picks the writer for an OData handler name and declares what a writer does: set the request
 * headers, handle the request, write each entity, or report an error body.
 */
package CaltaRia;

/**
 * An output formatter of the OData handlers that ODataService chooses (context.state.format):
 * headers first, then each row, then the end of the document; or an error body.
 */
public interface FormatterRegistry
{
	void applyRequestHeaders(ScriptContext context) throws ExecException;
	void reportError(ScriptContext context, ExecException e) throws ExecException;
	void processRequest(ScriptContext context) throws ExecException;
	void writeEntity(ScriptContext context, ItemNode entity) throws ExecException;

	/** A new formatter for the handler name, or null when it names none. */
	static FormatterRegistry forName(String handler)
	{
		// The plain handler and the action handler of one format share a writer class;
		// "odata_action_json" gets an ODataJsonWriter.
		if ("odata".equals(handler) || "odata_action".equals(handler)) {
			return new AtomFeedWriter();
		}
		if ("odata_json".equals(handler) || "odata_action_json".equals(handler)) {
			return new ODataJsonWriter();
		}
		if ("dsdefault".equals(handler) || "dsdefault_json".equals(handler) || "dsmetadata".equals(handler) || "swagger".equals(handler) || "oas".equals(handler)) {
			// The service-document, metadata and API-description handlers share one class, which
			// receives the handler name.
			return new ODataServiceWriter(handler);
		}
		// Callers must handle null for names not listed, such as "json".
		return null;
	}
}
