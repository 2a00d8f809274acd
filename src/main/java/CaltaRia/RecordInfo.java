/*
 * Holds one record's description in final fields set once by the constructor, alongside a payload
 * array that can be replaced.
 */
package CaltaRia;

public final class RecordInfo {
    public final String name;
    public final int kind;
    public final long offset;
    public final int count;
    public final long length;
    public final int width;
    public final int height;
    public final String prefix;
    public final String suffix;
    public byte[] payload;

    /**
     * length arrives as an int and is widened to long; payload is stored by reference, not copied.
     */
    public RecordInfo(String name, int kind, long offset, int count, int length,
            int width, int height, String prefix, String suffix, byte[] payload) {
        this.name = name;
        this.kind = kind;
        this.offset = offset;
        this.count = count;
        this.length = length;
        this.width = width;
        this.height = height;
        this.prefix = prefix;
        this.suffix = suffix;
        this.payload = payload;
    }
}
