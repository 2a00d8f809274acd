/*
 * Runs a whole message through a subclass's single-block function. transform pads when encrypting,
 * splits the message into blocks and copies each into the shared block array for processBlock. It
 * chains through a copy of the IV, then strips and checks the padding when decrypting. Subclasses
 * only change block in place, and they may override padding() and chaining() to read their own
 * fields.
 */
package CaltaRia;

/**
 * Base of the 8-byte block ciphers: transform runs a whole message through processBlock, one block
 * at a time in block, with CBC chaining from the IV when useChaining is set and PKCS#7 padding when
 * usePadding is set. Modes 3 and 4 decrypt, every other mode encrypts.
 */
abstract class BlockCipher
{
	public static final int ENCRYPT = 1;
	public static final int DECRYPT = 3;

	protected int mode;
	protected int algorithm;
	protected byte[] block;
	protected boolean usePadding = false;
	protected boolean useChaining = false;
	private final byte[] iv;

	BlockCipher(byte[] iv, int inputBlockSize, int outputBlockSize, int mode, int algorithm)
	{
		// The IV is cloned here and cloned again on each transform, so every call chains from the
		// same IV and the caller's array can change freely.
		this.iv = iv != null ? iv.clone() : new byte[inputBlockSize];
		this.block = new byte[inputBlockSize];
		this.mode = mode;
		this.algorithm = algorithm;
	}

	/**
	 * Encrypts or decrypts block in place.
	 */
	protected abstract void processBlock() throws Exception;

	protected boolean isDecrypting()
	{
		return mode == 3 || mode == 4;
	}

	protected boolean padding()
	{
		return usePadding;
	}

	protected boolean chaining()
	{
		return useChaining;
	}

	/**
	 * Encrypts or decrypts one whole message, chaining from the IV.
	 */
	public byte[] transform(byte[] data) throws CryptoException
	{
		int size = block.length;
		byte[] input = data;
		if (!isDecrypting() && padding())
		{
			// Padding always adds 1 to size bytes: 13 bytes with size 8 get three bytes of value
			// 3, while 16 bytes get a whole extra block of eight 8s.
			int pad = size - data.length % size;
			input = new byte[data.length + pad];
			System.arraycopy(data, 0, input, 0, data.length);
			for (int i = data.length; i < input.length; i++)
				input[i] = (byte) pad;
		}
		if (input.length % size != 0)
			throw new CryptoException("The data is not a whole number of " + size + "-byte blocks.");
		byte[] output = new byte[input.length];
		byte[] previous = iv.clone();
		try
		{
			for (int offset = 0; offset < input.length; offset += size)
			{
				System.arraycopy(input, offset, block, 0, size);
				if (isDecrypting())
				{
					// When decrypting, the block is decrypted first and then XORed with the
					// previous cipher block. previous then takes the cipher block from input,
					// since block now holds plain text.
					processBlock();
					if (chaining())
						xor(block, previous);
					System.arraycopy(input, offset, previous, 0, size);
				}
				else
				{
					if (chaining())
						xor(block, previous);
					processBlock();
					System.arraycopy(block, 0, previous, 0, size);
				}
				System.arraycopy(block, 0, output, offset, size);
			}
		}
		catch (Exception e)
		{
			// Any failure in the hook becomes a CryptoException that carries only the original
			// message.
			throw new CryptoException(e.getMessage());
		}
		if (!isDecrypting() || !padding())
			return output;
		// An empty result has no pad byte, so it fails the check below.
		int pad = output.length == 0 ? 0 : output[output.length - 1] & 0xff;
		if (pad < 1 || pad > size)
			throw new CryptoException("The padding is invalid.");
		for (int i = output.length - pad; i < output.length; i++)
			if ((output[i] & 0xff) != pad)
				throw new CryptoException("The padding is invalid.");
		byte[] plain = new byte[output.length - pad];
		System.arraycopy(output, 0, plain, 0, plain.length);
		return plain;
	}

	static void xor(byte[] target, byte[] mask)
	{
		for (int i = 0; i < target.length; i++)
			target[i] ^= mask[i];
	}
}
