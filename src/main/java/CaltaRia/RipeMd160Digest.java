package CaltaRia;

/**
 * RIPEMD160 message digest.
 */
public class RipeMd160Digest extends DigestBase
{

    /**
     * Ctor.
     *
     * @throws CryptoException if RIPEMD160 is not supported
     */
    public RipeMd160Digest() throws CryptoException
    {
        // Passes a null initial value to the base class.
        this(null);
    }

    /**
     * Ctor.
     *
     * @param initialValue initial hashing value
     *
     * @throws CryptoException if RIPEMD160 is not supported
     */
    public RipeMd160Digest(byte[] initialValue) throws CryptoException
    {
        super("RIPEMD160",
            initialValue);
    }
}
