/*
 * Resolver contract: addImport registers a library under a prefix and an instance id, and resolve
 * returns a ResolvedItem for a name.
 */
package CaltaRia;

/**
 * Resolves the names a script uses; ImportResolver adds the imported libraries before its parent.
 */
interface Resolver
{
	void addImport(String libraryRef, String prefix, String instanceId) throws ExecException;

	ResolvedItem resolve(String name, int searchDynamic) throws ExecException;
}
