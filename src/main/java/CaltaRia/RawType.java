/*
 * A plain holder of a column's type info; the row parser reads code, size and scale from it to
 * decode each value.
 */
package CaltaRia;

/**
 * The TYPE_INFO of a column or value: the TDS type code, its declared size, precision and scale,
 * and for the single-byte character types the encoding of their collation.
 */
class RawType
{
    public int code;
    public long size;
    public int precision;
    public int scale;
    public Charsets encoding;
}
