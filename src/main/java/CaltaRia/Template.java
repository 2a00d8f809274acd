package CaltaRia;

/**
 * Something render can run into a context: a script or a file template.
 */
public interface Template
{
	String getName();

	void run(ScriptContext context) throws ExecException;
}
