/*
 * Passes both strings straight to CollectionUtil.combine and returns its result.
 */
package CaltaRia;

class StringHelper
{
    public static String combine(final String first, final String second) {
        return CollectionUtil.combine(first, second);
    }
}
