/*
 * Holds the exponent and modulus bytes of the RSA key of a certificate's signer.
 */
package CaltaRia;

/**
 * The RSA key of the CA that signed a host certificate.
 */
class SignedHostKeyData
{
	public byte[] exponent;
	public byte[] modulus;
}
