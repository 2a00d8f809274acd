package CaltaRia;

/**
 * Attribute block of a TableHeader. Its layout is not known from the code that reads it, so the
 * bytes are kept as read; length is their count.
 */
class AttributeBlock
{
    public byte[] data = new byte[0];

    /**
     * Keeps the given array itself, not a copy, so the caller's later writes show in data.
     */
    public void load(byte[] data, int length)
    {
        this.data = data;
    }
}
