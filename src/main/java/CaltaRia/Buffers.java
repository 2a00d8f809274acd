/*
 * One shared empty byte array, so empty content needs no allocation.
 */
package CaltaRia;

class Buffers
{
	public static final byte[] EMPTY = new byte[0];
}
