package CaltaRia;

/**
 * Platform under another name: namesEqual.
 */
public class NameUtil extends Platform
{
}
