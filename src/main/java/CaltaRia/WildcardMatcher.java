package CaltaRia;

/**
 * WildcardMatcher2 under another name: matches(text, pattern[, ignoreCase]).
 */
public class WildcardMatcher extends WildcardMatcher2
{
    public static boolean matches(String text, String pattern, boolean ignoreCase) { return matchesIgnoreCase(text, pattern, ignoreCase); }
}
