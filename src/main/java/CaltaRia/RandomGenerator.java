package CaltaRia;

/**
 * abstract class for random number generators.
 */
public abstract class RandomGenerator
{
    /**
     * Returns the default random number generator.
     *
     * @return the default random number generator.
     *
     * @exception CryptoException "RNG" is not supported
     */
    public static RandomGenerator getDefault() throws CryptoException
    {
        // Each call builds a new generator; no instance is shared.
        return getInstance("RNG");
    }

    /**
     * Return a random number generator based on
     * {@code source}.
     *
     * @param source the implemented source
     *
     * @return the random number generator.
     *
     * @exception CryptoException Requested source is not supported
     */
    public static RandomGenerator getInstance(String source) throws CryptoException
    {
        // Names match through Platform.sameText; only "RNG" and "RC4" are known, and any other
        // name throws CryptoException.
        if (Platform.sameText(source, "RNG"))
        {
            return new SystemRandomGenerator();
        }
        else if (Platform.sameText(source, "RC4"))
        {
            return new Rc4RandomGenerator();
        }
        else
        {
            throw new CryptoException("Random number generator " +
                source + " is not supported.");
        }
    }

    /**
     * Generates random bytes.
     *
     * @param bytes bytes to be filled
     */
    public abstract void nextBytes(byte[] bytes);

    /**
     * Seed the generator.
     *
     * @param seed the seed
     */
    public abstract void seed(byte[] seed);
}
