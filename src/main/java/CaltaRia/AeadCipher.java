/*
 * Encrypts and decrypts whole SSH packets, with AES-GCM through the JDK or with ChaCha20 plus a
 * Poly1305 tag computed here. When encrypting, processPacket copies and seals a packet in one
 * call. When decrypting it is a two-step machine: it first opens the 4-byte length, then verifies
 * and decrypts the body once a later call holds packetLength plus tag bytes. The caller owns the
 * nonce array, and each packet advances it in place, so the same array must be passed for every
 * packet, in order.
 */
package CaltaRia;

import java.math.BigInteger;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Whole-packet ciphers: aes*-gcm@openssh.com (RFC 5647; the length stays in clear text as
 * additional data, the 8-byte invocation counter at the end of the nonce counts packets) and
 * chacha20-poly1305@openssh.com (the second 32 key bytes encrypt the length, the first 32 the
 * payload from block 1, block 0 gives the Poly1305 key; the nonce is the packet sequence number).
 * Incoming bytes may arrive in pieces: the length is opened once 4 bytes are there, the rest once
 * the whole packet and its 16-byte tag are.
 */
class AeadCipher extends CipherEngine
{
	private byte[] key;
	private boolean encrypt;
	private boolean chacha;
	private int tagBytes;
	/**
	 * -1 means the next incoming length has not been read yet; a finished packet sets it back to
	 * -1.
	 */
	private int packetLength = -1;
	/**
	 * Keeps the length bytes as received, because the ChaCha20 tag covers the encrypted length,
	 * not the clear one.
	 */
	private byte[] lengthBytes = new byte[4];

	public AeadCipher(byte[] key, byte[] iv, int tagBits, boolean encrypt, boolean chacha)
	{
		this.key = key;
		this.encrypt = encrypt;
		this.chacha = chacha;
		this.tagBytes = tagBits / 8;
	}

	// The whole packet when encrypting; when decrypting, the bytes that have arrived from offset
	public int processPacket(byte[] nonce, byte[] input, int offset, int length, byte[] output, int outOffset) throws CryptoException
	{
		// On encryption, length includes tagBytes of room at the end, and seal writes the tag
		// there.
		if (encrypt) {
			System.arraycopy(input, offset, output, outOffset, length);
			seal(nonce, output, outOffset, length - tagBytes);
			return length;
		}
		// Example with a 16-byte tag: a call holding at least 4 bytes returns 4 and stores, say,
		// packetLength 28. Later calls with fewer than 44 bytes return 0, and one with 44 bytes
		// decrypts and returns 44.
		if (packetLength < 0) {
			if (length < 4) {
				return 0;
			}
			System.arraycopy(input, offset, lengthBytes, 0, 4);
			byte[] clear = (byte[]) lengthBytes.clone();
			if (chacha) {
				chacha(key, 32, nonce, 0, clear);
			}
			System.arraycopy(clear, 0, output, outOffset, 4);
			packetLength = Util.getInt(clear, 0);
			return 4;
		}
		// In this step offset points just past the 4 length bytes, and outOffset points just past
		// where they were written; the GCM branch of open reads them back from output[outOffset -
		// 4].
		if (length < packetLength + tagBytes) {
			return 0;
		}
		open(nonce, input, offset, output, outOffset);
		packetLength = -1;
		return length;
	}

	// 4 + the packet length + the tag: the bytes that make the whole incoming packet
	public int getPacketLength()
	{
		// Meaningful only between the two decrypting steps; in the example above it gives 48.
		return 4 + packetLength + tagBytes;
	}

	private void seal(byte[] nonce, byte[] packet, int offset, int length) throws CryptoException
	{
		if (chacha) {
			// The length is encrypted with key bytes 32 to 63 from block 0 and the body with bytes
			// 0 to 31 from block 1; the tag covers both, already encrypted.
			byte[] body = Util.copyOf(packet, offset + 4, length - 4);
			byte[] head = Util.copyOf(packet, offset, 4);
			chacha(key, 32, nonce, 0, head);
			chacha(key, 0, nonce, 1, body);
			System.arraycopy(head, 0, packet, offset, 4);
			System.arraycopy(body, 0, packet, offset + 4, body.length);
			byte[] tag = poly1305(polyKey(nonce), packet, offset, length);
			System.arraycopy(tag, 0, packet, offset + length, tagBytes);
			SshTransport.incrementCounter(nonce);
			return;
		}
		// GCM uses the clear length as additional data and writes the ciphertext and tag from
		// offset + 4; length - 4 is the body alone.
		gcm(Cipher.ENCRYPT_MODE, nonce, packet, offset, length - 4, packet, offset + 4);
	}

	private void open(byte[] nonce, byte[] input, int offset, byte[] output, int outOffset) throws CryptoException
	{
		if (chacha) {
			byte[] signed = new byte[4 + packetLength];
			System.arraycopy(lengthBytes, 0, signed, 0, 4);
			System.arraycopy(input, offset, signed, 4, packetLength);
			// The tag is checked before the body is decrypted, so a mismatch writes no plaintext.
			byte[] tag = poly1305(polyKey(nonce), signed, 0, signed.length);
			for (int i = 0; i < tagBytes; i++) {
				if (tag[i] != input[offset + packetLength + i]) {
					throw new CryptoException("Poly1305 tag mismatch.");
				}
			}
			byte[] body = Util.copyOf(input, offset, packetLength);
			chacha(key, 0, nonce, 1, body);
			System.arraycopy(body, 0, output, outOffset, packetLength);
			SshTransport.incrementCounter(nonce);
			return;
		}
		byte[] sealed = new byte[4 + packetLength + tagBytes];
		// Rebuilds length, ciphertext and tag in one array, so gcm sees the same additional data
		// that was sealed.
		System.arraycopy(output, outOffset - 4, sealed, 0, 4);
		System.arraycopy(input, offset, sealed, 4, packetLength + tagBytes);
		gcm(Cipher.DECRYPT_MODE, nonce, sealed, 0, packetLength + tagBytes, output, outOffset);
	}

	// AES-GCM with the 4 bytes before offset + 4 as additional data
	private void gcm(int mode, byte[] nonce, byte[] input, int offset, int length, byte[] output, int outOffset) throws CryptoException
	{
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(tagBytes * 8, (byte[]) nonce.clone()));
			cipher.updateAAD(input, offset, 4);
			byte[] result = cipher.doFinal(input, offset + 4, length);
			System.arraycopy(result, 0, output, outOffset, result.length);
		} catch (Exception e) {
			throw new CryptoException("AES-GCM failed: " + e.getMessage());
		}
		// the invocation counter is the last 8 bytes of the nonce
		byte[] counter = Util.copyOf(nonce, 4, 8);
		SshTransport.incrementCounter(counter);
		System.arraycopy(counter, 0, nonce, 4, 8);
	}

	private byte[] polyKey(byte[] nonce) throws CryptoException
	{
		byte[] polyKey = new byte[32];
		// Poly1305 key: the first 32 keystream bytes of block 0, which is why the payload starts
		// at block 1.
		chacha(key, 0, nonce, 0, polyKey);
		return polyKey;
	}

	private static void chacha(byte[] key, int keyOffset, byte[] nonce, long block, byte[] data) throws CryptoException
	{
		ChaCha20Cipher cipher = new ChaCha20Cipher();
		cipher.init(Util.copyOf(key, keyOffset, 32), nonce, block);
		cipher.encryptUpdate(data);
	}

	private static final BigInteger P1305 = BigInteger.ONE.shiftLeft(130).subtract(BigInteger.valueOf(5));

	// Poly1305 (RFC 8439 section 2.5)
	static byte[] poly1305(byte[] polyKey, byte[] data, int offset, int length)
	{
		byte[] rBytes = Util.copyOf(polyKey, 0, 16);
		// Clamping r: the top 4 bits of bytes 3, 7, 11 and 15 and the low 2 bits of bytes 4, 8 and
		// 12 are cleared.
		int[] clamp = {3, 7, 11, 15};
		for (int i = 0; i < clamp.length; i++) {
			rBytes[clamp[i]] &= 15;
		}
		for (int i = 4; i <= 12; i += 4) {
			rBytes[i] &= (byte) 252;
		}
		BigInteger r = littleEndian(rBytes, 0, 16);
		BigInteger accumulator = BigInteger.ZERO;
		for (int i = 0; i < length; i += 16) {
			int n = Math.min(16, length - i);
			// Each chunk gets a 1 bit just above its last byte. Example: a 20-byte message is read
			// as a 16-byte block with bit 128 set, then a 4-byte block with bit 32 set.
			BigInteger block = littleEndian(data, offset + i, n).setBit(8 * n);
			accumulator = accumulator.add(block).multiply(r).mod(P1305);
		}
		accumulator = accumulator.add(littleEndian(polyKey, 16, 16));
		byte[] tag = new byte[16];
		for (int i = 0; i < 16; i++) {
			// Adding s, the second 16 key bytes, then keeping the low 16 bytes little-endian takes
			// the sum mod 2^128.
			tag[i] = accumulator.shiftRight(8 * i).byteValue();
		}
		return tag;
	}

	private static BigInteger littleEndian(byte[] data, int offset, int length)
	{
		byte[] big = new byte[length];
		for (int i = 0; i < length; i++) {
			// Reverses the bytes because BigInteger reads big-endian; signum 1 keeps the value
			// non-negative.
			big[i] = data[offset + length - 1 - i];
		}
		return new BigInteger(1, big);
	}

	@Override
	public int process(byte[] input, int offset, int length, byte[] output, int outOffset) throws CryptoException
	{
		return processPacket(null, input, offset, length, output, outOffset);
	}

	@Override
	public int getBlockSize()
	{
		return chacha ? 8 : 16;
	}
}
