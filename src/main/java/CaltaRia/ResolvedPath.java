/*
 * Two public mutable strings that start as null.
 */
package CaltaRia;

/**
 * A resolved script path: path is the path with its query, folder the folder it is in.
 */
public class ResolvedPath
{
	public String path;
	public String folder;
}
