package CaltaRia;

/** Converts between long values and ranges of a byte array.
*/
abstract class ByteCodec 
{	
	/**
	 * Writes l into len bytes of b starting at index. The byte order is left to each subclass.
	 */
	public abstract void store(long l, byte[] b, final int index, final int len);	
	public abstract long load(byte[] b, final int index, final int len);
}
