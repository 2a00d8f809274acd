/*
 * Turns text into bytes with the given Charsets.
 */
package CaltaRia;

/**
 * Text to the bytes of an encoding.
 */
final class Encoding
{
    public static byte[] decode(String text, Charsets charsets)
    {
        return charsets.encode(text);
    }
}
