/*
 * Exposes AlgorithmNames.PATH_SEPARATOR under a second name.
 */
package CaltaRia;

class PathConstants
{
	public static final String SEPARATOR = AlgorithmNames.PATH_SEPARATOR;
}
