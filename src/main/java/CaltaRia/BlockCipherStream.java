/*
 * Replaces transform instead of using BlockCipher's. block holds the feedback register, and
 * transformBlock encrypts it in place before each step.
 */
package CaltaRia;

/**
 * BlockCipher in 64-bit cipher feedback (CFB) mode, for an algorithm that only runs forward: each
 * block of the message is XORed with the encrypted previous cipher block (the IV first), so
 * decrypting runs the algorithm forward too and the message needs no padding. The hook is
 * transformBlock; initialized and enabled must both be set.
 */
abstract class BlockCipherStream extends BlockCipher
{
	protected boolean initialized = false;
	protected boolean enabled = false;
	/**
	 * BlockCipher keeps its IV private, so this class keeps its own copy to seed the register.
	 */
	private final byte[] iv;

	BlockCipherStream(byte[] iv, int inputBlockSize, int outputBlockSize, int mode, int algorithm)
	{
		super(iv, inputBlockSize, outputBlockSize, mode, algorithm);
		this.iv = iv != null ? iv.clone() : new byte[inputBlockSize];
	}

	protected abstract void transformBlock() throws Exception;

	@Override
	protected void processBlock() throws Exception
	{
		transformBlock();
	}

	@Override
	public byte[] transform(byte[] data) throws CryptoException
	{
		if (!initialized || !enabled)
			throw new CryptoException("The cipher is not initialized.");
		int size = block.length;
		byte[] output = new byte[data.length];
		System.arraycopy(iv, 0, block, 0, size);
		try
		{
			for (int offset = 0; offset < data.length; offset += size)
			{
				processBlock();
				// The last step may be partial: a 20-byte message with 8-byte blocks runs three
				// steps, and the last uses 4 bytes of keystream.
				int length = Math.min(size, data.length - offset);
				for (int i = 0; i < length; i++)
				{
					output[offset + i] = (byte) (data[offset + i] ^ block[i]);
					// The register takes the cipher byte, which is the input when decrypting and
					// the output when encrypting.
					block[i] = isDecrypting() ? data[offset + i] : output[offset + i];
				}
			}
		}
		catch (Exception e)
		{
			throw new CryptoException(e.getMessage());
		}
		return output;
	}
}
