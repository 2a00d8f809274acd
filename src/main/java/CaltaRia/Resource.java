/*
 * Runs in a ScriptContext; by default the child flag is ignored and there is no module, so an
 * implementation without a parsed script needs only execute(context).
 */
package CaltaRia;

/**
 * A resolved operation (script file, http address, Java operation...), run in a context whose
 * rows go to its handler. A script's module is its parsed script (ExecOperation).
 */
public interface Resource extends Operation
{
	void execute(ScriptContext context) throws ExecException;

	default void execute(ScriptContext context, boolean isChild) throws ExecException { execute(context); }

	default ExecOperation getModule() { return null; }
}
