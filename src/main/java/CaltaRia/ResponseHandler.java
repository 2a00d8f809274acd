/*
 * The five methods call each other in a ring, from onResponse through processItem, handleOutput,
 * fetch and cacheSettings back to onResponse. An implementation must override at least one of
 * them, or a call recurses until StackOverflowError.
 */
package CaltaRia;

/**
 * Receives each row an operation returns. The keywords override the name they were written
 * with; every name leads to the one they override.
 */
public interface ResponseHandler
{
	default void onResponse(ScriptContext context, ItemNode row) throws ExecException { processItem(context, row); }
	default void processItem(ScriptContext context, ItemNode row) throws ExecException { handleOutput(context, row); }
	default void handleOutput(ScriptContext context, ItemNode row) throws ExecException { fetch(context, row); }
	default void fetch(ScriptContext context, ItemNode row) throws ExecException { cacheSettings(context, row); }
	default void cacheSettings(ScriptContext context, ItemNode row) throws ExecException { onResponse(context, row); }
}
