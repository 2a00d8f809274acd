/*
 * Holds a byte array together with a timestamp that starts at zero.
 */
package CaltaRia;

class ByteChunk
{
    public byte[] data;
    public long timestamp;
    
    ByteChunk(final byte[] data) {
        this.data = null;
        this.timestamp = 0L;
        this.data = data;
    }
}
