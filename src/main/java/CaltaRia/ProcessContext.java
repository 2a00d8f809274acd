/*
 * Declares the calls a Java operation can make on the engine: run another operation by name or by
 * FileOperation reference, with optional input, output items and a row callback, plus property,
 * variable and item access. The default methods below the abstract ones are aliases that route to
 * those calls, so an implementation need only supply the abstract set. Only resolve, getService
 * and getConfig have no abstract counterpart, and resolve throws FeedException unless it is
 * overridden.
 */
package CaltaRia;

/**
 * The API a Java operation sees: call other operations, read its input, write and publish its
 * rows. ScriptOperations implements it over an engine context; DefaultProcessContext is the one a
 * ScriptSession runs scripts with.
 */
public interface ProcessContext
{
	/**
	 * Most name-taking calls have a Ref twin that takes a FileOperation instead of a name.
	 */
	void callOperation(String operation) throws ExecException;
	void callOperationRef(FileOperation operation) throws ExecException;
	void callOperationAsync(String operation) throws ExecException;
	void callWithInputRef(FileOperation operation, InvokeParams inputItem) throws ExecException;
	void callWithInput(String operation, InvokeParams inputItem) throws ExecException;
	void callAsyncWithInput(String operation, InvokeParams inputItem) throws ExecException;
	void callWithInputAndCallback(String operation, InvokeParams input, RequestDispatcher callback) throws ExecException;
	void callWithInputAndCallbackRef(FileOperation operation, InvokeParams input, RequestDispatcher callback) throws ExecException;
	void callAsyncWithInputAndCallback(String operation, InvokeParams input, RequestDispatcher callback) throws ExecException;
	void callWithOutputAndCallback(String operation, InvokeParams input, RequestDispatcher callback, InvokeParams output) throws ExecException;
	void callWithOutputAndCallbackRef(FileOperation operation, InvokeParams input, RequestDispatcher callback, InvokeParams output) throws ExecException;
	void callAsyncWithOutputAndCallback(String operation, InvokeParams input, RequestDispatcher callback, InvokeParams output) throws ExecException;
	void callWithTwoOutputsAndCallback(String operation, InvokeParams input, RequestDispatcher callback, InvokeParams output1, InvokeParams output2) throws ExecException;
	void callAsyncWithTwoOutputsAndCallback(String operation, InvokeParams input, RequestDispatcher callback, InvokeParams output1, InvokeParams output2) throws ExecException;
	void closeOperation(String op) throws ExecException;
	InvokeParams createEmptyItem();
	/**
	 * The callAndFetch forms return the rows as an array instead of feeding them to a callback.
	 */
	InvokeParams[] callAndFetch(String operation, InvokeParams inputItem) throws ExecException;
	InvokeParams[] callAndFetchWithOutput(String operation, InvokeParams inputItem, InvokeParams outputItem) throws ExecException;
	String getStringProperty(String name) throws ExecException;
	String getIndexedProperty(String name, int index) throws ExecException;
	int getIntProperty(String name) throws ExecException;
	/**
	 * The aliases below map these three items: the read item serves as getInputParams, the write
	 * item as getOutputParams, and the main item as both getRootParams and getResultParams.
	 */
	InvokeParams getReadItem();
	InvokeParams getWriteItem();
	InvokeParams getMainItem();
	String resolveLink(String path) throws ExecException;
	void publishFeed() throws ExecException;
	void publishFeedWithTitle(String title, String description) throws ExecException;
	void setProperty(String name, String value) throws ExecException;
	void addIndexedProperty(String name, String value, int index) throws ExecException;
	Object getVariable(String name);
	Object getAttribute(String attr) throws ExecException;
	void setVariable(String name, Object value) throws ExecException;
	InvokeParams[] callAndFetchRef(FileOperation operation, InvokeParams inputItem) throws ExecException;
	InvokeParams[] callAndFetchRefWithOutput(FileOperation operation, InvokeParams inputItem, InvokeParams outputItem) throws ExecException;
	AsyncCall openCallRef(FileOperation operationRef, InvokeParams inputItem) throws ExecException;
	AsyncCall openCall(String operationName, InvokeParams inputItem) throws ExecException;

	// ---- the members hosts and other operations call beside the ones above

	/** Runs the script at the path (DefaultProcessContext). */
	default void resolve(String path) throws ExecException { throw new FeedException("rsb:resolve", "This context does not run scripts."); }
	/**
	 * getRootParams and getResultParams both return the main item, so by default they name the
	 * same object.
	 */
	default InvokeParams getRootParams() { return getMainItem(); }
	default InvokeParams getInputParams() { return getReadItem(); }
	default InvokeParams getOutputParams() { return getWriteItem(); }
	default InvokeParams getResultParams() { return getMainItem(); }
	default InvokeParams createInput() { return createEmptyItem(); }
	default InvokeParams createParams() { return createEmptyItem(); }
	/**
	 * getProperty and getInput both read getStringProperty, so by default they return the same
	 * value for a name.
	 */
	default String getProperty(String name) throws ExecException { return getStringProperty(name); }
	default String getInput(String name) throws ExecException { return getStringProperty(name); }
	/**
	 * null unless an implementation overrides it, so callers must handle null.
	 */
	default Object getService(String name) { return null; }
	/**
	 * Same as publishFeed: the current output item is published as a row.
	 */
	default void pushItem() throws ExecException { publishFeed(); }
	/**
	 * Always null by default; invoke likewise ignores its config argument and returns the rows of
	 * callAndFetch.
	 */
	default Object getConfig() { return null; }

	/** Calls the operation with the input and returns its rows. */
	default InvokeParams[] invoke(String operation, InvokeParams input, Object config) throws ExecException { return callAndFetch(operation, input); }

	/** Calls the operation with the input; each row goes to the callback (ODataService). */
	default void invokeInto(String operation, InvokeParams input, RequestDispatcher callback) throws ExecException { callWithInputAndCallback(operation, input, callback); }
	/**
	 * Like invokeInto, but also passes an output item through callWithOutputAndCallback.
	 */
	default void invokeIntoWith(String operation, InvokeParams input, RequestDispatcher callback, InvokeParams output) throws ExecException { callWithOutputAndCallback(operation, input, callback, output); }

	/** Hands a callback to the host under the name (e.g. "appSetAPIRequestLogs": the request log item). */
	default void registerCallback(String name, Object callback) throws ExecException { setVariable(name, callback); }
}
