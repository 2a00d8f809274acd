/*
 * Block cipher with padding and chaining turned on, built on TeaCipher. The constructor expands
 * the key into four words once, and the initial round count of 32 is replaced by initBlockSize.
 * Each process call then transforms the current block with the key words, rounds and counter.
 */
package CaltaRia;

class PaddedBlockCipher extends BlockCipherBase {

  private int[] keyWords = new int[4];
  private int rounds = 32;
  private int counter = 0;

  PaddedBlockCipher(byte[] key, byte[] salt, int computeLimit,
      int maxIterations, int initBlockSize,
      int additionalSaltBlocks, int outputBlockSize) {
    super(salt, 8, 8, computeLimit, maxIterations, outputBlockSize);
    
    TeaCipher.expandKey(key, keyWords);
    
    this.rounds = initBlockSize;
    this.counter = additionalSaltBlocks;
    
    paddingEnabled = true;
    chainingEnabled = true;
  }

  @Override
  protected void process() throws Exception {
    TeaCipher.cryptBlock(block, keyWords, rounds, counter);
  }

}
