/*
 * Configures a symmetric algorithm that accepts 128 to 256 bits, in 64-bit steps, for both key and
 * block size. It defaults to a 128-bit block and IV and a 256-bit key, and builds encryptor and
 * decryptor transforms from a supplied key and IV.
 */
package CaltaRia;

public class AesSpec extends SymmetricAlgorithm 
{
    public AesSpec() 
    {
        super();
        this.legalKeySizes = new KeySizes[] {new KeySizes(128, 256, 64) };
        this.legalBlockSizes = new KeySizes[] {new KeySizes(128, 256, 64) };
        this.blockSize = 128;
        this.ivSize = 128;
        this.keySize = 256;
        this.mode = 1;
        this.padding = 1;
    }
    
    @Override
    public void initEncryptor() throws CryptoException {
        // Sizes are kept in bits, so the 256-bit default key becomes 32 random bytes.
        this.setKey(CryptoRandom.nextBytes(this.keySize / 8));
    }
    
    @Override
    public void initDecryptor() throws CryptoException {
        this.setIV(CryptoRandom.nextBytes(this.ivSize / 8));
    }
    
    @Override
    public CryptoTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException {
        // The transform takes the block size in bytes, so the 128-bit default is passed as 16.
        return new AesEncryptor(key, iv, this.mode, this.padding, this.blockSize / 8);
    }
    
    @Override
    public CryptoTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException {
        return new AesDecryptor(key, iv, this.mode, this.padding, this.blockSize / 8);
    }
}
