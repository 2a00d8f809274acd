package CaltaRia;

// Reads and writes signed integer values of up to four bytes.
class IntValue extends BinaryValue
{
    private static final int MAX_BYTES = 4;
    int value;

    public IntValue()
    {
        tag = 2;
    }

    @Override
    public void encode(Encoder writer)
    throws ExceptionFormatter
    {
        writer.writeInteger(value, tag);
    }

    @Override
    protected void decode()
    {
        // too long
        if (contentLength > MAX_BYTES)
            throw new ExceptionFormatter(446, "Error decoding.");

        // take top bit for negative check
        value = (content[0] & 0x80) != 0 ? -1 : 0;

        // Each step shifts in one byte; at most four bytes, so all 32 bits are used.
        for (int i = 0; i < contentLength; i++)
            // multiple by 256 (8 bits) and add next 8 bits
            value = (value << 8) | (content[i] & 255);
    }
}
