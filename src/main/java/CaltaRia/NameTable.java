/*
 * load replaces the held array by reference. Until then, data is an empty array.
 */
package CaltaRia;

/**
 * Name table of a TableHeader. Its layout is not known from the code that reads it, so the
 * bytes are kept as read.
 */
class NameTable
{
    public byte[] data = new byte[0];

    public void load(byte[] data)
    {
        this.data = data;
    }
}
