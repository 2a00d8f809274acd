/*
 * Describes a Java operation to the script engine. A host calls validateConfig to check and apply
 * the input, then execute. Every method has a default, so an implementation overrides only what it
 * needs.
 */
package CaltaRia;

/**
 * An operation written in Java. Scripts call it by name through the class resolver or the
 * function registry of Session; hosts run it with ScriptSession.runOperation.
 */
public interface FileOperation
{
	default String describe() { return getDescription(); }
	default String getDescription() { return ""; }
	/** Runs the operation; one that only validates and applies its configuration does nothing more. */
	default void execute(ProcessContext context) throws ExecException { }
	/** Checks and applies the operation's configuration (its input), before execute. */
	default void validateConfig(ProcessContext context) throws ExecException { }
	/**
	 * The default name is the runtime class's simple name, so each implementation gets its own
	 * name without overriding.
	 */
	default String getName() { return getClass().getSimpleName(); }
}
