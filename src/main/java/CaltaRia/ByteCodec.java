/*
 * Packs long values into byte-array ranges and reads them back in either big- or little-endian
 * order, and wraps these in fixed-width getters for 16-, 24-, 32- and 64-bit integers and IEEE
 * floats. Each getter picks one of the two private codecs and a byte count. The float and double
 * getters reinterpret the integer bits, so they share the byte order of their integer
 * counterparts.
 */
package CaltaRia;

/** Converts between long values and ranges of a byte array.
*/
abstract class ByteCodec 
{	
	/**
	 * Writes the low-order len bytes of l starting at b[index]; any higher bytes of l are dropped.
	 */
	public abstract void store(long l, byte[] b, final int index, final int len);	
	/**
	 * Builds a non-negative value from len bytes when len is below 8; with len 8 the top bit
	 * becomes the sign.
	 */
	public abstract long load(byte[] b, final int index, final int len);

	private static final ByteCodec BIG_ENDIAN = new ByteCodec() {
		public void store(long l, byte[] b, final int index, final int len) {
			// Walks backwards from the last byte so the least significant byte lands at
			// index+len-1.
			for (int i = len - 1; i >= 0; i--, l >>>= 8)
				b[index + i] = (byte) l;
		}
		public long load(byte[] b, final int index, final int len) {
			long l = 0;
			// Masking with 0xFF stops sign extension: bytes {0x12, 0x34} give 0x12, then 0x1234.
			for (int i = 0; i < len; i++)
				l = (l << 8) | (b[index + i] & 0xFF);
			return l;
		}
	};

	/**
	 * Mirror of BIG_ENDIAN: bytes {0x12, 0x34} load as 0x3412 here.
	 */
	private static final ByteCodec LITTLE_ENDIAN = new ByteCodec() {
		public void store(long l, byte[] b, final int index, final int len) {
			for (int i = 0; i < len; i++, l >>>= 8)
				b[index + i] = (byte) l;
		}
		public long load(byte[] b, final int index, final int len) {
			long l = 0;
			for (int i = len - 1; i >= 0; i--)
				l = (l << 8) | (b[index + i] & 0xFF);
			return l;
		}
	};

	/** The 16- and 24-bit reads are unsigned. */
	public static int getShort(byte[] b, int index) { return (int) BIG_ENDIAN.load(b, index, 2); }
	/**
	 * Three bytes give at most 0xFFFFFF, so the int cast keeps the value unsigned.
	 */
	public static int getInt24(byte[] b, int index) { return (int) BIG_ENDIAN.load(b, index, 3); }
	/**
	 * The cast keeps the low 32 bits, so a leading byte of 0x80 or above yields a negative int.
	 */
	public static int getInt(byte[] b, int index) { return (int) BIG_ENDIAN.load(b, index, 4); }
	public static long getLong(byte[] b, int index) { return BIG_ENDIAN.load(b, index, 8); }
	public static float getFloat(byte[] b, int index) { return Float.intBitsToFloat(getInt(b, index)); }
	public static double getDouble(byte[] b, int index) { return Double.longBitsToDouble(getLong(b, index)); }
	public static int getShortLE(byte[] b, int index) { return (int) LITTLE_ENDIAN.load(b, index, 2); }
	public static int getInt24LE(byte[] b, int index) { return (int) LITTLE_ENDIAN.load(b, index, 3); }
	public static int getIntLE(byte[] b, int index) { return (int) LITTLE_ENDIAN.load(b, index, 4); }
	public static long getLongLE(byte[] b, int index) { return LITTLE_ENDIAN.load(b, index, 8); }
	public static float getFloatLE(byte[] b, int index) { return Float.intBitsToFloat(getIntLE(b, index)); }
	public static double getDoubleLE(byte[] b, int index) { return Double.longBitsToDouble(getLongLE(b, index)); }

	/**
	 * Decodes exactly len bytes from index with the given charset.
	 */
	public static String decodeString(byte[] b, int index, int len, java.nio.charset.Charset charset) {
		return new String(b, index, len, charset);
	}
}
