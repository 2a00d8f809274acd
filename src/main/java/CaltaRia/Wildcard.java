package CaltaRia;

/**
 * WildcardMatcher2 under another name: matches(text, pattern).
 */
public class Wildcard extends WildcardMatcher2
{
}
