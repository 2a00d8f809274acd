package CaltaRia;

/**
 * An operation written in Java. Scripts call it by name through the class resolver or the
 * function registry of Session; hosts run it with ScriptSession.runOperation.
 */
public interface FileOperation
{
	default String describe() { return getDescription(); }
	default String getDescription() { return ""; }
	void execute(ProcessContext context) throws ExecException;
	default void validateConfig(ProcessContext context) throws ExecException { }
	default String getName() { return getClass().getSimpleName(); }
}
