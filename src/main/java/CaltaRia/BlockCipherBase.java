/*
 * Maps BlockCipher's hook and flags onto process, paddingEnabled and chainingEnabled. The flags
 * BlockCipher reads are the ones set here, and its usePadding and useChaining have no effect.
 */
package CaltaRia;

/**
 * BlockCipher under the names of the TEA cipher: its hook is process and its flags paddingEnabled
 * and chainingEnabled.
 */
abstract class BlockCipherBase extends BlockCipher
{
	protected boolean paddingEnabled = false;
	protected boolean chainingEnabled = false;

	BlockCipherBase(byte[] iv, int inputBlockSize, int outputBlockSize, int mode, int algorithm, int resultBlockSize)
	{
		super(iv, inputBlockSize, outputBlockSize, mode, algorithm);
	}

	protected abstract void process() throws Exception;

	@Override
	protected void processBlock() throws Exception
	{
		process();
	}

	@Override
	protected boolean padding()
	{
		return paddingEnabled;
	}

	@Override
	protected boolean chaining()
	{
		return chainingEnabled;
	}
}
