/*
 * Maps the curve numbers 0 to 5 to SSH names, JDK names and field sizes, all kept in the same
 * order.
 */
package CaltaRia;

/**
 * Curve numbers of KeyExchangeParams: 0 P-256, 1 P-384, 2 P-521, 3 Ed25519, 4 Ed448, 5 X25519.
 */
class EcCurves
{
	private static final String[] SSH_NAMES = {"nistp256", "nistp384", "nistp521", "ed25519", "ed448", "curve25519"};
	private static final String[] JDK_NAMES = {"secp256r1", "secp384r1", "secp521r1", "Ed25519", "Ed448", "X25519"};
	/**
	 * Bytes per field element; P-521 needs 66 because 521 bits round up to 66 bytes.
	 */
	private static final int[] FIELD_BYTES = {32, 48, 66, 32, 57, 32};

	/**
	 * A curve number outside 0 to 5 throws ArrayIndexOutOfBoundsException here and in the other
	 * lookups.
	 */
	public static String curveName(int curve)
	{
		return SSH_NAMES[curve];
	}

	public static String jdkName(int curve)
	{
		return JDK_NAMES[curve];
	}

	public static int fieldSize(int curve)
	{
		return FIELD_BYTES[curve];
	}

	// from an SSH name such as "nistp384", or -1
	public static int fromName(String name)
	{
		// Matching is exact and case-sensitive.
		for (int i = 0; i < SSH_NAMES.length; i++) {
			if (SSH_NAMES[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
