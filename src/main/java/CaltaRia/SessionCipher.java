package CaltaRia;

/**
 * Session Cipher Container
 */
class SessionCipher {

	/**
	 * Cipher
	 */
	public CipherEngine cipher;

	/**
	 * Block Size
	 */
	private int blockSize;

	/**
	 * Finish Flag
	 */
	private boolean finished = false;

	/**
	 * Sequence
	 */
	private long counter = 0;
	/**
	 * Read only when the cipher is created, so it must be set before init or setCipher to take
	 * effect.
	 */
	private boolean padding = true;

	public void setPadding(boolean padding) {
		this.padding = padding;
	}

	/**
	 * Creates the cipher using the current padding setting
	 * 
	 * @param iv
	 * @throws Exception
	 */
	public void init(int iv) throws Exception {
		// Replaces any existing cipher. init or setCipher must run before update, process or
		// getOutput.
		cipher = CipherEngine.create(iv, padding);
	}

	public void setCipher(CipherEngine cipher) throws Exception {
		this.cipher = cipher.withPadding(padding);
	}

	/**
	 * @return the blockSize
	 */
	public int getBlockSize() {
		return this.blockSize;
	}

	/**
	 * @param blockSize
	 *            the blockSize to set
	 */
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	/**
	 * Finishes operation; resets the counter
	 */
	public void finish() {
		// finished stays true afterwards; nothing in this class clears it.
		finished = true;
		counter = 0;
	}

	/**
	 * @return the finished
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * next sequence
	 * 
	 * @return the current sequence value before incrementing
	 */
	public long nextCounter() {
		// Post-increment: the first call returns 0, the next 1.
		return counter++;
	}

	/**
	 * Performs an update operation
	 * 
	 * @param input
	 * @throws CryptoException
	 */
	public void update(byte[] input) throws CryptoException {
		cipher.update(input);
	}

	/**
	 * Performs an update operation returning transformation to output
	 * 
	 * @param input
	 * @throws CryptoException
	 */
	public void update(byte[] input, byte[] output) throws CryptoException {
		cipher.update(input, output);
	}

	/**
	 * Process for block ciphers
	 * 
	 * @param input
	 */
	public void process(byte[] input) {
		cipher.process(input);
	}

	/**
	 * Returns the output from a block cypher
	 */
	public byte[] getOutput() {
		return cipher.getOutput();
	}

}
