package CaltaRia;

/**
 * Where a script's keywords write the source they compile to. A keyword with no compiled form
 * reports itself unsupported.
 */
public abstract class Generatable
{
	public void unsupported(String name) throws ExecException
	{
		throw new FeedException("rsb:compile", "The keyword " + name + " can not be compiled.");
	}

	public void writeReference(String name) throws ExecException { unsupported(name); }
	public void writeKeyword(String name) throws ExecException { unsupported(name); }

	/** "ns.name" gives "ns"; a name without a dot gives "". */
	public static String getNamespace(String path)
	{
		int dot = path == null ? -1 : path.lastIndexOf('.');
		return dot < 0 ? "" : path.substring(0, dot);
	}

	public static String getSimpleName(String path)
	{
		int dot = path == null ? -1 : path.lastIndexOf('.');
		return dot < 0 ? path : path.substring(dot + 1);
	}
}
