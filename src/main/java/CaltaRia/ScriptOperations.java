package CaltaRia;

import java.util.Vector;

/**
 * Class that implements operations for ScriptContext
 */
public class ScriptOperations implements ProcessContext {
    private ResponseHandler callback = null;
    private ScriptContext session = null;
    private LogRequestCallback readItem = null;
    private LogRequestCallback writeItem = null;
    private LogRequestCallback mainItem = null;

    private final static String MISSING_OPERATION_MESSAGE = "The operation must be specified.";

    /**
     * Wraps the session's main, read and write nodes. A node the session lacks leaves its item
     * null. The matching getter then returns null, and methods that use that item need it to
     * exist.
     */
    public ScriptOperations(ScriptContext session) {
        this.session = session;

        ItemNode mainNode = session.getMainNode();
        if (mainNode != null) {
            this.mainItem = new LogRequestCallback(mainNode);
            // The main and write items are marked as output-capable, so they pass the output
            // checks when handed to a call as an output item. The read item is never marked here.
            this.mainItem.setOutputAllowed(true);
        }

        ItemNode readNode = session.getReadNode();
        if (readNode != null)
            this.readItem = new LogRequestCallback(readNode);

        ItemNode writeNode = session.getWriteNode();
        if (writeNode != null) {
            this.writeItem = new LogRequestCallback(writeNode);
            this.writeItem.setOutputAllowed(true);
        } else {
            // without an output item of its own, what the operation writes goes on its rows
            this.writeItem = this.mainItem;
        }

        this.callback = session.getResponseHandler();
    }

    /**
     * mainItem and writeItem are dereferenced immediately, so both must be non-null; readItem is
     * stored as given. This constructor marks main and write as output-capable, overriding
     * whatever flag the caller set.
     */
    public ScriptOperations(ScriptContext session, LogRequestCallback readItem, LogRequestCallback mainItem, LogRequestCallback writeItem, ResponseHandler callback) {
        this.session = session;
        this.mainItem = mainItem;
        this.mainItem.setOutputAllowed(true);
        this.readItem = readItem;
        this.writeItem = writeItem;
        this.writeItem.setOutputAllowed(true);
        this.callback = callback;
    }

    /**
     * Adds a property to the main item.
     *
     * @param name
     * @param value
     * @throws ExecException
     */
    public void addProperty(String name, String value) throws ExecException {
        // Requires a main item. Adds a property rather than replacing an existing one; setProperty
        // is the method that replaces.
        mainItem.addProperty(name, value);
    }

    /**
     * Calls an operation.
     *
     * @param operation
     * @throws ExecException
     */
    @Override
    public void callOperation(String operation) throws ExecException {
        // Rejects a null name with code "rsb:call". The call is made with no input, no callback
        // and no outputs.
        if (operation == null)
            throw new ExecException("rsb:call", MISSING_OPERATION_MESSAGE);

        session.invokeOperation(operation, (ItemNode) null, (ResponseHandler) null, (ItemNode) null, (ItemNode) null);
    }

    /**
     * Calls an operation.
     *
     * @param operation
     * @throws ExecException
     */
    @Override
    public void callOperationRef(FileOperation operation) throws ExecException {
        if (operation == null)
            throw new ExecException("rsb:call", MISSING_OPERATION_MESSAGE);

        session.invokeOperation(operation, null, null, null, null);
    }

    /**
     * Calls an operation.
     *
     * @param operation
     * @throws ExecException
     */
    @Override
    public void callOperationAsync(String operation) throws ExecException {
        // A null name is reported here with code "rsb:callasync", not "rsb:call".
        callAsyncWithTwoOutputsAndCallback(operation, null, null, null, null);
    }

    /**
     * Calls an operation with an input item.
     *
     * @param operation
     * @param inputItem
     * @throws ExecException
     */
    @Override
    public void callWithInputRef(FileOperation operation, InvokeParams inputItem) throws ExecException {
        invokeWithInput(null, operation, inputItem);
    }

    /**
     * Calls an operation with an input item.
     *
     * @param operation
     * @param inputItem
     * @throws ExecException
     */
    @Override
    public void callWithInput(String operation, InvokeParams inputItem) throws ExecException {
        invokeWithInput(operation, (FileOperation) null, inputItem);
    }

    /**
     * Calls an operation with an input item.
     *
     * @param operation
     * @param operationRef
     * @param inputItem
     * @throws ExecException
     */
    public void invokeWithInput(String operation, FileOperation operationRef, InvokeParams inputItem) throws ExecException {
        // Either a name or a reference must be supplied. If both are given, the name is used and
        // the reference is ignored.
        if (operation == null && operationRef == null)
            throw new ExecException("rsb:call", MISSING_OPERATION_MESSAGE);

        // A missing input is replaced by a fresh empty item, so the operation always receives a
        // non-null input node.
        if (inputItem == null)
            inputItem = new LogRequestCallback(new ItemNode());

        // Only LogRequestCallback items carry a node. Any other InvokeParams implementation is
        // rejected before the session is called.
        if (!(inputItem instanceof LogRequestCallback))
            throw new ExecException("rsb:call", "The input item used with the call is not a valid Nimbex item.");

        LogRequestCallback newInputItem = (LogRequestCallback) inputItem;

        if (operation != null)
            session.invokeOperation(operation, newInputItem.getNode(), (ResponseHandler) null, (ItemNode) null, (ItemNode) null);
        else
            session.invokeOperation(operationRef, newInputItem.getNode(), null, null, null);
    }

    /**
     * Calls an operation with an input item.
     *
     * @param operation
     * @param inputItem
     * @throws ExecException
     */
    @Override
    public void callAsyncWithInput(String operation, InvokeParams inputItem) throws ExecException {
        callAsyncWithTwoOutputsAndCallback(operation, inputItem, null, null, null);
    }

    /**
     * @param operation
     * @param input
     * @param callback
     * @throws ExecException
     */
    @Override
        public void callWithInputAndCallback(String operation, InvokeParams input,
                                    RequestDispatcher callback)
            throws ExecException {
        invokeWithInputAndCallback(operation, null, input, callback);
    }

    /**
     * @param operation
     * @param input
     * @param callback
     * @throws ExecException
     */
    @Override
    public void callWithInputAndCallbackRef(FileOperation operation, InvokeParams input,
                                            RequestDispatcher callback)
            throws ExecException {
        invokeWithInputAndCallback(null, operation, input, callback);
    }

    /**
     * @param operation
     * @param input
     * @param callback
     * @throws ExecException
     */
    public void invokeWithInputAndCallback(String operation,
                                    FileOperation operationRef,
                                    InvokeParams input, RequestDispatcher callback)
            throws ExecException {
        if (operation == null && operationRef == null)
            throw new ExecException("rsb:call", MISSING_OPERATION_MESSAGE);

        if (input == null)
            input = new LogRequestCallback(new ItemNode());

        if (!(input instanceof LogRequestCallback))
            throw new ExecException("rsb:call", "The input item used with the call is not a valid Nimbex item.");

        LogRequestCallback newInputItem = (LogRequestCallback) input;
        // The caller's dispatcher is wrapped before it reaches the session. No output nodes are
        // passed.
        ResultCallbackWrapper resultCallback = new ResultCallbackWrapper(callback);
        if (operation != null)
            session.invokeOperation(operation, newInputItem.getNode(), resultCallback, (ItemNode) null, (ItemNode) null);
        else
            session.invokeOperation(operationRef, newInputItem.getNode(), resultCallback, (ItemNode) null, (ItemNode) null);
    }

    /**
     * @param operation
     * @param input
     * @param callback
     * @throws ExecException
     */
    @Override
    public void callAsyncWithInputAndCallback(String operation,
                                              InvokeParams input,
                                              RequestDispatcher callback)
            throws ExecException {
        callAsyncWithTwoOutputsAndCallback(operation, input, callback, null, null);
    }

    /**
     * @param operation
     * @param input
     * @param callback
     * @param output
     * @throws ExecException
     */
    @Override
    public void callWithOutputAndCallback(String operation, InvokeParams input,
                                 RequestDispatcher callback, InvokeParams output)
            throws ExecException {
        invokeWithOutputAndCallback(operation, null, input, callback, output);
    }

    /**
     * @param operation
     * @param input
     * @param callback
     * @param output
     * @throws ExecException
     */
    @Override
    public void callWithOutputAndCallbackRef(FileOperation operation, InvokeParams input,
                                 RequestDispatcher callback, InvokeParams output)
            throws ExecException {
        invokeWithOutputAndCallback(null, operation, input, callback, output);
    }

    /**
     * @param operation
     * @param input
     * @param callback
     * @param output
     * @throws ExecException
     */
    public void invokeWithOutputAndCallback(String operation, FileOperation operationRef,
                                       InvokeParams input, RequestDispatcher callback,
                                       InvokeParams output)
            throws ExecException {
        if (operation == null && operationRef == null)
            throw new ExecException("rsb:call", MISSING_OPERATION_MESSAGE);

        if (input == null)
            input = new LogRequestCallback(new ItemNode());

        // A default output must be marked output-capable, or it would fail the check below.
        if (output == null) {
            output = new LogRequestCallback(new ItemNode());
            ((LogRequestCallback) output).setOutputAllowed(true);
        }

        // Type checks run after the null defaults are filled in, so they only ever see
        // caller-supplied or default items.
        if (!(input instanceof LogRequestCallback))
            throw new ExecException("rsb:call", "The input item used with the call is not a valid Nimbex item.");

        if (!(output instanceof LogRequestCallback))
            throw new ExecException("rsb:call", "The input item used with the call is not a valid Nimbex item.");

        LogRequestCallback newInputItem = (LogRequestCallback) input;
        LogRequestCallback newOutputItem = (LogRequestCallback) output;

        // Only items marked with setOutputAllowed(true) may receive results, such as the main and
        // write items or those from createEmptyItem. Any other item is refused, even though it
        // passed the type check.
        if (!newOutputItem.isOutputAllowed())
            throw new ExecException("rsb:call", "Input item cannot be used as an output item for another operation.");

        // Only one output slot is filled; the second output node stays null.
        ItemNode emptyNode = null;
        ResultCallbackWrapper resultCallback = new ResultCallbackWrapper(callback);
        if (operation != null)
            session.invokeOperation(operation, newInputItem.getNode(), resultCallback, newOutputItem.getNode(), emptyNode);
        else
            session.invokeOperation(operationRef, newInputItem.getNode(), resultCallback, newOutputItem.getNode(), emptyNode);
    }

    /**
     * @param operation
     * @param input
     * @param callback
     * @param output
     * @throws ExecException
     */
    @Override
    public void callAsyncWithOutputAndCallback(String operation,
                                       InvokeParams input,
                                       RequestDispatcher callback,
                                       InvokeParams output)
            throws ExecException {
        callAsyncWithTwoOutputsAndCallback(operation, input, callback, output, null);
    }

    /**
     * @param operation
     * @param input
     * @param callback
     * @param output1
     * @param output2
     * @throws ExecException
     */
    @Override
    public void callWithTwoOutputsAndCallback(String operation, InvokeParams input,
                                 RequestDispatcher callback, InvokeParams output1, InvokeParams output2)
            throws ExecException {
        invokeWithTwoOutputsAndCallback(operation, null, input, callback, output1, output2);
    }

    /**
     * @param operation
     * @param input
     * @param callback
     * @param output1
     * @param output2
     * @throws ExecException
     */
    public void callWithTwoOutputsAndCallbackRef(FileOperation operation, InvokeParams input,
                                 RequestDispatcher callback, InvokeParams output1, InvokeParams output2)
            throws ExecException {
        invokeWithTwoOutputsAndCallback(null, operation, input, callback, output1, output2);
    }

    /**
     * @param operation
     * @param input
     * @param callback
     * @param output1
     * @param output2
     * @throws ExecException
     */
    public void invokeWithTwoOutputsAndCallback(String operation, FileOperation operationRef,
                                       InvokeParams input,
                                       RequestDispatcher callback,
                                       InvokeParams output1,
                                       InvokeParams output2)
            throws ExecException {
        if (operation == null && operationRef == null)
            throw new ExecException("rsb:call", MISSING_OPERATION_MESSAGE);

        if (input == null)
            input = new LogRequestCallback(new ItemNode());

        // Each missing output gets its own empty output-capable item, so the two outputs never
        // share a node.
        if (output1 == null) {
            output1 = new LogRequestCallback(new ItemNode());
            ((LogRequestCallback) output1).setOutputAllowed(true);
        }

        if (output2 == null) {
            output2 = new LogRequestCallback(new ItemNode());
            ((LogRequestCallback) output2).setOutputAllowed(true);
        }

        if (!(input instanceof LogRequestCallback))
            throw new ExecException("rsb:call", "The input item used with the call is not a valid Nimbex item.");

        if (!(output1 instanceof LogRequestCallback))
            throw new ExecException("rsb:call", "The input item used with the call is not a valid Nimbex item.");

        if (!(output2 instanceof LogRequestCallback))
            throw new ExecException("rsb:call", "The input item used with the call is not a valid Nimbex item.");

        LogRequestCallback newInputItem = (LogRequestCallback) input;
        LogRequestCallback newOutputItem = (LogRequestCallback) output1;
        LogRequestCallback newOutputItem2 = (LogRequestCallback) output2;

        // Both outputs must be output-capable. The first one that fails stops the call before
        // anything is invoked.
        if (!newOutputItem.isOutputAllowed())
            throw new ExecException("rsb:call", "Input item cannot be used as an output item for another operation.");

        if (!newOutputItem2.isOutputAllowed())
            throw new ExecException("rsb:call", "Input item cannot be used as an output item for another operation.");

        ResultCallbackWrapper resultCallback = new ResultCallbackWrapper(callback);
        if (operation != null)
            session.invokeOperation(operation, newInputItem.getNode(), resultCallback, newOutputItem.getNode(), newOutputItem2.getNode());
        else
            session.invokeOperation(operationRef, newInputItem.getNode(), resultCallback, newOutputItem.getNode(), newOutputItem2.getNode());
    }

    /**
     * @param operation
     * @param input
     * @param callback
     * @param output1
     * @param output2
     * @throws ExecException
     */
    @Override
    public void callAsyncWithTwoOutputsAndCallback(String operation,
                                       InvokeParams input,
                                       RequestDispatcher callback,
                                       InvokeParams output1,
                                       InvokeParams output2)
            throws ExecException {
        ItemNode inputNode = null;
        ItemNode outputNode = null;
        ItemNode output2Node = null;


        // Only names are accepted here; there is no reference form.
        if (operation == null)
            throw new ExecException("rsb:callasync", MISSING_OPERATION_MESSAGE);

        // Unlike the synchronous variants, missing items stay null instead of being replaced with
        // empty ones. Non-null items are cast to LogRequestCallback without the instanceof checks
        // used elsewhere. The caller's dispatcher is passed on unwrapped.
        if (input != null)
            inputNode = ((LogRequestCallback) input).getNode();

        if (output1 != null)
            outputNode = ((LogRequestCallback) output1).getNode();

        if (output2 != null)
            output2Node = ((LogRequestCallback) output2).getNode();


        // Null outputs skip the output-capable check.
        if (output1 != null && !((LogRequestCallback) output1).isOutputAllowed())
            throw new ExecException("rsb:call", "Input item cannot be used as an output item for another operation.");

        if (output2 != null && !((LogRequestCallback) output2).isOutputAllowed())
            throw new ExecException("rsb:call", "Input item cannot be used as an output item for another operation.");

        session.invokeOperation(operation, inputNode, callback, outputNode, output2Node);
    }

    /**
     * Removes a property from the main item.
     *
     * @throws ExecException
     */
    @Override
    public void closeOperation(String op) throws ExecException {
        // Requires a main item. publishFeed calls this with "*" after every push.
        mainItem.removeProperty(op);
    }

    /**
     * Creates an empty item.
     *
     * @return InvokeParams representing new empty item
     */
    @Override
    public InvokeParams createEmptyItem() {
        // Returned item is output-capable, so it can be passed as an output to the call methods.
        ItemNode emptyNode = new ItemNode();
        LogRequestCallback emptyLog = new LogRequestCallback(emptyNode);
        emptyLog.setOutputAllowed(true);
        return emptyLog;
    }

    /**
     * Creates a new empty output item; the given items are collected but not added to it.
     *
     * @param results
     * @return InvokeParams representing the new item
     */
    public InvokeParams createResultItem(InvokeParams[] results) throws ExecException {
        // The returned item is always a new, empty, output-capable node, whatever is passed in. A
        // null array and null entries are both accepted.
        ItemNode newNode = new ItemNode();
        if (results != null) {
            Vector itemNodes = new Vector();
            for (int i = 0; i < results.length; i++) {
                // fetches only non null nodes
                if (results[i] != null)
                    itemNodes.add(results[i]);
            }
        }

        LogRequestCallback resultLog = new LogRequestCallback(newNode);
        resultLog.setOutputAllowed(true);
        return resultLog;
    }

    /** The services of the run ("log.service", "file.service"). */
    public Object getService(String name) {
        return session.getService(name);
    }

    /**
     * Returns session associated with these operations
     *
     * @return session
     */
    public ScriptContext getSession() {
        return session;
    }

    /**
     * Calls an operation with an input item synchronously.
     *
     * @param operation
     * @param inputItem
     * @return InvokeParams containing the result
     * @throws ExecException
     */
    @Override
    public InvokeParams[] callAndFetch(String operation, InvokeParams inputItem) throws ExecException {
        // Requires an entry on the session's operation stack. The top entry, taken as a String, is
        // passed to the new call along with the operation name.
        OperationCall call = new OperationCall(session, (String) session.operationStack.peek(), operation);
        return fetchOutputs(call, inputItem, null);
    }

    /**
     * Calls an operation with an input item synchronously.
     *
     * @param operation
     * @param inputItem
     * @param outputItem
     * @return InvokeParams containing the result
     * @throws ExecException
     */
    @Override
    public InvokeParams[] callAndFetchWithOutput(String operation, InvokeParams inputItem, InvokeParams outputItem) throws ExecException {
        OperationCall call = new OperationCall(session, (String) session.operationStack.peek(), operation);
        return fetchOutputs(call, inputItem, outputItem);
    }

    /**
     * Gets string property
     *
     * @param name
     * @return String value of the property
     * @throws ExecException
     */
    @Override
    public String getStringProperty(String name) throws ExecException {
        // Reads come from the read item, while writes go to the main item. A session without a
        // read node cannot serve these getters.
        return readItem.getStringProperty(name);
    }

    /**
     * Gets indexed property
     *
     * @param name
     * @param index
     * @return String value of the indexed property
     * @throws ExecException
     */
    @Override
    public String getIndexedProperty(String name, int index) throws ExecException {
        return readItem.getIndexedProperty(name, index);
    }

    /**
     * Gets int property
     *
     * @param name
     * @return int value of the property
     * @throws ExecException
     */
    @Override
    public int getIntProperty(String name) throws ExecException {
        return readItem.getIntProperty(name);
    }

    /**
     * Returns read item
     *
     * @return Current read item for this session
     */
    @Override
    public InvokeParams getReadItem() {
        return this.readItem;
    }

    /**
     * Returns write item
     *
     * @return Current write item for this session
     */
    @Override
    public InvokeParams getWriteItem() {
        return this.writeItem;
    }

    /**
     * Returns main item
     *
     * @return Current main item for this session
     */
    @Override
    public InvokeParams getMainItem() {
        return this.mainItem;
    }

    /**
     * Resolves link to the value
     *
     * @param path
     * @return Resolve link to the value
     * @throws ExecException
     */
    @Override
    public String resolveLink(String path) throws ExecException {
        // A null path returns null without consulting the session.
        if (path == null)
            return null;
        return StringUtil.resolvePath(session, path).path;
    }

    /**
     * Publishes or pushes the result feed.
     *
     * @throws ExecException
     */
    @Override
    public void publishFeed() throws ExecException {
        // The handler is taken from the session at construction, or given to the second
        // constructor. Without one, nothing is sent and the main item is left untouched.
        if (callback == null) {
            throw new ExecException("rsb:push", "Callback can't be null.");
        }

        ItemNode result = null;
        try {
            result = mainItem.getNode();
            // With the pretty option on, the main node is wrapped before it is handed to the
            // handler.
            if (session.options.pretty) {
                result = ItemNode.wrapRoot(result, true);
            }
            callback.onResponse(session, result);

        } finally {
            // Runs even when the handler throws, so the main item is cleared with "*" after every
            // push attempt.
            closeOperation("*");
        }
    }

    /**
     * Publishes result feed.
     *
     * @param title
     * @param description
     * @throws ExecException
     */
    @Override
    public void publishFeedWithTitle(String title, String description) throws ExecException {
        // Title and description are set on the main item before publishing. The "*" cleanup in
        // publishFeed then clears them along with everything else.
        mainItem.setProperty("rss:title", title);
        mainItem.setProperty("rss:description", description);
        publishFeed();

    }

    /**
     * Sets main item value
     *
     * @param name
     * @param value
     * @throws ExecException
     */
    @Override
    public void setProperty(String name, String value) throws ExecException {
        mainItem.setProperty(name, value);
    }

    /**
     * Sets main item index lookup
     *
     * @param name
     * @param value
     * @param index
     * @throws ExecException
     */
    @Override
    public void addIndexedProperty(String name, String value, int index) throws ExecException {
        mainItem.addIndexedProperty(name, value, index);
    }

    /**
     * Querries session context variables.
     *
     * @param name
     * @return Object associated with variable
     */
    @Override
    public Object getVariable(String name) {
        return session.getVariable(name);
    }

    /**
     * Gets attribute
     *
     * @param attr
     * @return value associated with attribute
     * @throws ExecException
     */
    @Override
    public Object getAttribute(String attr) throws ExecException {
        return session.getAttribute(attr);
    }

    /**
     * Sets variable
     *
     * @param name
     * @param value
     * @throws ExecException
     */
    @Override
    public void setVariable(String name, Object value) throws ExecException {
        session.setVariable(name, value);
    }

    /**
     * Calls an operation with an input item synchronously.
     *
     * @param operation
     * @param inputItem
     * @return InvokeParams containing the result
     * @throws ExecException
     */
    @Override
    public InvokeParams[] callAndFetchRef(FileOperation operation, InvokeParams inputItem) throws ExecException {
        OperationCall call = new OperationCall(session, (String) session.operationStack.peek(), operation);
        return fetchOutputs(call, inputItem, null);
    }

    /**
     * Calls an operation with an input item synchronously.
     *
     * @param operation
     * @param inputItem
     * @param outputItem
     * @return InvokeParams containing the result
     * @throws ExecException
     */
    @Override
    public InvokeParams[] callAndFetchRefWithOutput(FileOperation operation, InvokeParams inputItem, InvokeParams outputItem) throws ExecException {
        OperationCall call = new OperationCall(session, (String) session.operationStack.peek(), operation);
        return fetchOutputs(call, inputItem, outputItem);
    }

    private InvokeParams[] fetchOutputs(OperationCall call, InvokeParams inputItem, InvokeParams outputItem) throws ExecException {
        // Null input or output items are passed as null nodes. Non-null items must be
        // LogRequestCallback instances.
        ItemNode inputNode = null;
        if (inputItem != null)
            inputNode = ((LogRequestCallback) inputItem).getNode();

        ItemNode outputNode = null;
        if (outputItem != null) {
            outputNode = ((LogRequestCallback) outputItem).getNode();
        }

        ItemNode writeNode = null;
        // The session's write node, when present, is always passed along with the call.
        if (writeItem != null)
            writeNode = writeItem.getNode();

        Vector itemNodes = session.executeOperation(call, inputNode, outputNode, writeNode);
        // One wrapper is created per node returned, so an empty result gives an empty array. These
        // wrappers are not marked output-capable here.
        InvokeParams[] outputValues = new InvokeParams[itemNodes.size()];
        for (int i = 0; i < itemNodes.size(); i++) {
            outputValues[i] = new LogRequestCallback((ItemNode) itemNodes.get(i));
        }

        return outputValues;
    }

    /**
     * Creates asynch call object.
     *
     * @param operationRef
     * @param inputItem
     * @return PendingCall representing the invocation
     */
    @Override
    public AsyncCall openCallRef(FileOperation operationRef, InvokeParams inputItem) throws ExecException {
        return new AsyncCall(this, operationRef, inputItem);
    }

    /**
     * Creates asynch call object.
     *
     * @param operationName
     * @param inputItem
     * @return PendingCall representing the invocation
     */
    @Override
    public AsyncCall openCall(String operationName, InvokeParams inputItem) throws ExecException {
        return new AsyncCall(this, operationName, inputItem);
    }

}
