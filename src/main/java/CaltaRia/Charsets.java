/*
 * Wraps a Java Charset for encoding and decoding TDS text. The UTF-16LE and UTF-8 instances are
 * fixed, and each forCollation call builds a new one.
 */
package CaltaRia;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A character encoding of TDS text: UCS-2 for the national types, and the code page of a
 * collation for the others.
 */
final class Charsets
{
    public static final Charsets UNICODE = new Charsets(StandardCharsets.UTF_16LE);
    public static final Charsets UTF8 = new Charsets(StandardCharsets.UTF_8);

    private final Charset charset;

    private Charsets(Charset charset)
    {
        this.charset = charset;
    }

    /**
     * The encoding of a 5-byte collation: UTF-8 when its UTF-8 flag (bit 2 of the fourth byte) is
     * set, else the Latin-1 code page 1252 of the default collations.
     */
    public static Charsets forCollation(byte[] collation)
    {
        // collation needs at least four bytes; a fourth byte of 0x04 gives UTF-8, and 0x00 gives
        // windows-1252.
        if ((collation[3] & 0x04) != 0)
            return new Charsets(StandardCharsets.UTF_8);
        return new Charsets(Charset.forName("windows-1252"));
    }

    public byte[] encode(String text)
    {
        return text.getBytes(charset);
    }

    public String decode(byte[] data, int offset, int length)
    {
        // length counts bytes, not characters, and UTF-16LE takes two bytes per character.
        return new String(data, offset, length, charset);
    }
}
