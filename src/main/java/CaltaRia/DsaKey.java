/*
 * Holds the DSA numbers p, q, g, y and x as unsigned big-endian byte arrays.
 */
package CaltaRia;

/**
 * DSA numbers as unsigned big-endian bytes.
 */
class DsaKey
{
	public byte[] p;
	public byte[] q;
	public byte[] g;
	public byte[] y;
	public byte[] x;
}
