/*
 * Wraps BlockCodec as a BlockCipher. The constructor builds the key once from the raw key and
 * turns on padding and chaining. processBlock decrypts the current block in modes 3 and 4 and
 * encrypts it otherwise.
 */
package CaltaRia;

class KeyedBlockCipher extends BlockCipher {

	private int[] key = null;
	
	KeyedBlockCipher(byte[] rawKey, byte[] iv, int mode, int algorithm) {
		super(iv, 8, 8, mode, algorithm);
		
		// both branches build the key the same way
		if(this.mode == 4 || this.mode == 3) {
			key = BlockCodec.createKey(rawKey);
		} else {
			key = BlockCodec.createKey(rawKey);
		}
		
		usePadding = true;
		useChaining = true;
	}

	@Override
	protected void processBlock() throws Exception {
		if(mode == 4 || mode == 3) {
			BlockCodec.decryptBlock(block, key);
		} else {
			BlockCodec.encryptBlock(block, key);
		}
	}

}
