/*
 * Plain holder of the eight RSA key numbers, public and CRT private parts; nothing here checks or
 * fills them.
 */
package CaltaRia;

/**
 * RSA numbers as unsigned big-endian bytes.
 */
class RsaKey
{
	public byte[] modulus;
	public byte[] publicExponent;
	public byte[] privateExponent;
	public byte[] primeP;
	public byte[] primeQ;
	public byte[] primeExponentP;
	public byte[] primeExponentQ;
	public byte[] crtCoefficient;
}
