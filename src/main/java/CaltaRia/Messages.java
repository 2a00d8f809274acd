/*
 * get returns its argument unchanged, null included.
 */
package CaltaRia;

/**
 * The texts of the driver's messages. There are no translations, so a text is its own message.
 */
final class Messages
{
    public static String get(String text)
    {
        return text;
    }
}
