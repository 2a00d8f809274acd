/*
 * Expands the key once at construction into 52 16-bit round keys. Each block is then passed with
 * them to BlockCipherCore.cryptBlock.
 */
package CaltaRia;

class RC5Stream extends BlockCipherStream {

    private short[] roundKeys = new short[52];

    RC5Stream(byte[] key, byte[] buffer, int offset, int length) {
        super(buffer, 8, 8, offset, length);
        BlockCipherCore.expandKey(key, roundKeys);
        initialized = true;
        enabled = true;
    }

    @Override
    protected void transformBlock() throws Exception {
        BlockCipherCore.cryptBlock(block, roundKeys);
    }
}
