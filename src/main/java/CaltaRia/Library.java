/*
 * Looks up other libraries by reference and items by name; searchDynamic is handed to the
 * implementation as given.
 */
package CaltaRia;

/**
 * A library of scripts and functions a script imports: it finds the libraries it refers to and
 * the items it holds.
 */
interface Library
{
	Library findLibrary(String libraryRef) throws ExecException;

	ResolvedItem findItem(String name, int searchDynamic) throws ExecException;
}
