package CaltaRia;

/**
 * A resolved script path: a is the path with its query, b the folder it is in.
 */
public class ResolvedPath
{
	public String a;
	public String b;
}
