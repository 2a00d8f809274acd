package CaltaRia;

/**
 * A resolved operation (script file, http address, Java operation...), run in a context whose
 * rows go to its handler.
 */
public interface Resource extends Operation
{
	void execute(ScriptContext context) throws ExecException;

	default void execute(ScriptContext context, boolean isChild) throws ExecException { execute(context); }
}
