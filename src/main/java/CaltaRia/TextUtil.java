package CaltaRia;

/**
 * Platform under another name: sameText, contains(text, part, ignoreCase).
 */
public class TextUtil extends Platform
{
}
