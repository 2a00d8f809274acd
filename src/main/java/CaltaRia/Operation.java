/*
 * The single-method contract a call keyword invokes, given the script context and whether it is
 * nested.
 */
package CaltaRia;

/**
 * What a call keyword runs: the rows go to the context's handler. isChild is true when it runs
 * inside another script's context.
 */
public interface Operation
{
	void execute(ScriptContext context, boolean isChild) throws ExecException;
}
