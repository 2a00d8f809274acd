/*
 * Wraps a javax.crypto Cipher in CBC mode. update(byte[]) and process(byte[]) collect their output
 * in a buffer for getOutput, while the overloads that take arrays write straight into the caller's
 * array. Every engine from create uses the same random key and IV held in static fields.
 * withPadding rebuilds an engine on the same key material with a fresh cipher state.
 */
package CaltaRia;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One running encryption or decryption: bytes in, the same number of bytes out. This class runs
 * CBC mode through the JDK, with or without PKCS#5 padding: update passes data through as it
 * comes; process ends the message; getOutput takes what both produced. The SSH transport's
 * ciphers (AeadCipher, CryptoTransform) subclass it with their own process and block size.
 */
class CipherEngine
{
	/**
	 * Null until the first create call fills both.
	 */
	private static byte[] sessionKey;
	private static byte[] sessionIv;

	private String algorithm;
	private int mode;
	private byte[] key;
	private byte[] iv;
	private Cipher cipher;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	protected CipherEngine()
	{
	}

	/**
	 * @param mode Cipher.ENCRYPT_MODE (1) or Cipher.DECRYPT_MODE (2)
	 */
	public CipherEngine(String algorithm, int mode, byte[] key, byte[] iv, boolean padding) throws CryptoException
	{
		this.algorithm = algorithm;
		this.mode = mode;
		this.key = key;
		this.iv = iv;
		try
		{
			cipher = Cipher.getInstance(algorithm + "/CBC/" + (padding ? "PKCS5Padding" : "NoPadding"));
			cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
		}
		catch (Exception e)
		{
			// Any failure, such as an unknown algorithm or a key of the wrong length, becomes a
			// CryptoException naming the algorithm.
			throw new CryptoException(algorithm + ": " + e.getMessage());
		}
	}

	/**
	 * An AES engine under this process's session key: a random key and IV made once, so what one
	 * engine encrypts, another made here with Cipher.DECRYPT_MODE decrypts, until the process ends.
	 */
	public static synchronized CipherEngine create(int mode, boolean padding) throws CryptoException
	{
		if (sessionKey == null)
		{
			sessionKey = new byte[16];
			sessionIv = new byte[16];
			new SecureRandom().nextBytes(sessionKey);
			new SecureRandom().nextBytes(sessionIv);
		}
		return new CipherEngine("AES", mode, sessionKey, sessionIv, padding);
	}

	/**
	 * A new engine with the same algorithm, direction, key and IV and the given padding.
	 */
	public CipherEngine withPadding(boolean padding) throws CryptoException
	{
		return new CipherEngine(algorithm, mode, key, iv, padding);
	}

	public void update(byte[] input) throws CryptoException
	{
		// Cipher.update returns null when no output is ready; when encrypting AES, 20 bytes give
		// 16 bytes now, and 4 are held back.
		byte[] part = cipher.update(input);
		if (part != null)
			output.write(part, 0, part.length);
	}

	/**
	 * Passes input through into output, which must have room for it.
	 */
	public void update(byte[] input, byte[] output) throws CryptoException
	{
		try
		{
			cipher.update(input, 0, input.length, output, 0);
		}
		catch (Exception e)
		{
			throw new CryptoException(e.getMessage());
		}
	}

	/**
	 * Ends the message with input; a padding or length error is a BaseException.
	 */
	public void process(byte[] input)
	{
		try
		{
			// doFinal emits the held bytes, so with PKCS#5 the 4 held bytes become one 16-byte
			// block; without padding a partial block fails here.
			byte[] last = cipher.doFinal(input);
			output.write(last, 0, last.length);
		}
		catch (Exception e)
		{
			throw new BaseException(e, BaseException.NO_CODE, e.getMessage());
		}
	}

	/**
	 * What update(input) and process produced since the last call.
	 */
	public byte[] getOutput()
	{
		byte[] result = output.toByteArray();
		output.reset();
		return result;
	}

	/**
	 * Passes length bytes of input through into output at outOffset; returns the count written.
	 */
	public int process(byte[] input, int offset, int length, byte[] output, int outOffset) throws CryptoException
	{
		try
		{
			// Uses update, not doFinal, so the message stays open and padding is never applied;
			// output needs room for the bytes produced.
			return cipher.update(input, offset, length, output, outOffset);
		}
		catch (Exception e)
		{
			throw new CryptoException(e.getMessage());
		}
	}

	public int getBlockSize()
	{
		// 16 for AES.
		return cipher.getBlockSize();
	}
}
