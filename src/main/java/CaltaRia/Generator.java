package CaltaRia;

/**
 * A code generator under the name some keywords use for it.
 */
public abstract class Generator extends Generatable
{
	public void reportUnsupported(String name) throws ExecException { unsupported(name); }
	public void writeName(String name) throws ExecException { unsupported(name); }
	public void writeElement(String name) throws ExecException { unsupported(name); }
	public void emit(String name) throws ExecException { unsupported(name); }
}
