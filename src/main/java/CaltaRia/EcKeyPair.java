/*
 * Holds the curve chosen for a key pair being made, as an EcCurves number; 0 is P-256.
 */
package CaltaRia;

/**
 * A key pair being made for ECDH or X25519: the chosen curve (EcCurves numbers).
 */
class EcKeyPair
{
	public int curve = 0;
}
