/*
 * nextKeyByte gives the next key byte, then updateKeys takes the plain byte.
 */
package CaltaRia;

/**
 * A byte-wise stream cipher whose keys follow the plain text, as ZIP's traditional encryption.
 */
interface StreamCipher
{
	byte nextKeyByte();

	void updateKeys(byte plain);
}
