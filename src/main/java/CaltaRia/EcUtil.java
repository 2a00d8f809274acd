/*
 * Helpers for EC keys: the OID and JDK name of each supported NIST curve, and splitting an
 * uncompressed point into its coordinates.
 */
package CaltaRia;

/**
 * Point and curve helpers of the EC key formats.
 */
class EcUtil
{
	static final String[][] CURVES = {{"1.2.840.10045.3.1.7", "secp256r1"}, {"1.3.132.0.34", "secp384r1"}, {"1.3.132.0.35", "secp521r1"}};

	// X and Y of an uncompressed point 04||X||Y
	public static void splitPoint(byte[] point, byte[] x, byte[] y)
	{
		// The first byte, the 0x04 marker, is skipped; the caller's array lengths decide how many
		// bytes each coordinate takes.
		System.arraycopy(point, 1, x, 0, x.length);
		System.arraycopy(point, 1 + x.length, y, 0, y.length);
	}

	// the standard name of a curve given by OID
	public static String curveName(Object id)
	{
		for (int i = 0; i < CURVES.length; i++) {
			if (CURVES[i][0].equals(id)) {
				return CURVES[i][1];
			}
		}
		// An OID outside CURVES fails with error 446 rather than returning null.
		throw new ExceptionFormatter(446, "Unsupported curve: " + id);
	}
}
