/*
 * Bundles the session, caller name and target of an operation call. One constructor sets the
 * target by name and the other by reference, and whichever is not given stays null.
 */
package CaltaRia;

/**
 * A call of an operation, by name or by reference, made from the operation that runs now.
 */
public class OperationCall
{
	public ScriptContext session;
	public String caller;
	public String operationName;
	public FileOperation operationRef;

	public OperationCall(ScriptContext session, String caller, String operationName)
	{
		this.session = session;
		this.caller = caller;
		this.operationName = operationName;
	}

	public OperationCall(ScriptContext session, String caller, FileOperation operationRef)
	{
		this.session = session;
		this.caller = caller;
		this.operationRef = operationRef;
	}
}
