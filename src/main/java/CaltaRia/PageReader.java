/*
 * Reads numbers, byte runs and strings from a stream of packets, each an 8-byte header followed by
 * payload up to the header's stated length. position indexes the current packet's array and limit
 * marks where its data ends. Reads that fit use the array directly; reads that run past limit go
 * through readBytesInto, which stitches bytes from successive packets pulled by loadNextPage. The
 * status byte's low bit marks a response's final packet, which hasMore, skipToLastPacket and
 * bufferRemaining test.
 */
package CaltaRia;

import java.io.IOException;
import java.nio.charset.Charset;

final class PageReader extends DataReader {

    /**
     * Replaced by bufferRemaining with a wrapper that serves buffered packets first.
     */
    private PacketSource source;

    private Packet currentPage;
    /**
     * The current packet's whole array, header included; payload runs from index 8 up to limit.
     */
    private byte[] buffer;
    private int position;
    /**
     * Exclusive end of readable data in buffer, taken from the header's length field; it stays -1
     * only until a packet loads.
     */
    private int limit = -1;
    /**
     * One header object, overwritten each time a packet loads.
     */
    private PacketHeader pageHeader = new PacketHeader();

    /**
     * Set true once readBytesInto moves to a new packet, and false when readBytesRef hands out a
     * view of buffer. readBytesInto releases the packet it leaves only while this is true, so a
     * packet behind a live view is kept.
     */
    private boolean pendingRefill;

    /**
     * Reused target for values that straddle packets; an array returned from it is overwritten by
     * the next such read.
     */
    private byte[] scratch = new byte[256];

    /**
     * Loads the first packet at once, so the header fields are set before any read.
     */
    public PageReader(PacketSource source) throws Exception {
        this.source = source;
        loadNextPage();
    }

    @Override
    public void nextPage() throws IOException {
        // Moves on even if payload remains in the current packet; the unread bytes are skipped.
        currentPage = null;
        loadNextPage();
    }

    @Override
    public boolean hasMore() {
        // False only on the final packet once position reaches its length. An exhausted non-final
        // packet still gives true because more follow; e.g. status 0, position 100, length 100
        // gives true.
        if ((pageHeader.status & 0x1) != 0 && position >= pageHeader.length) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void skipToLastPacket() throws IOException {
        // Does nothing if the current packet is already final. Otherwise the payload of every
        // packet passed is discarded, and reading resumes at index 8 of the final one.
        while ((pageHeader.status & 0x1) == 0) {
            currentPage = null;
            loadNextPage();
        }
    }

    /**
     * Reads up to max more packets of this response into memory; the reader then goes on from
     * them, and from the source after them. Returns true if the response's last packet is read.
     */
    public boolean bufferRemaining(int max) throws IOException {
        // Kept so the wrapper built below can fall back to it once the queue is empty.
        final PacketSource rest = source;
        final java.util.ArrayDeque<Packet> packets = new java.util.ArrayDeque<Packet>();
        boolean last = (pageHeader.status & 0x1) != 0;
        while (!last && packets.size() < max) {
            packets.add(rest.nextPacket());
            // Byte 1 of the raw array is the status byte, read before the packet is parsed. E.g.
            // statuses 0 then 1 with max 5 stop after two packets and return true.
            last = (packets.getLast().getData()[1] & 0x1) != 0;
        }
        // The new source drains the queue in arrival order before asking the old one, so no packet
        // is skipped or reordered. With max 0 or a final current packet, the queue stays empty.
        source = () -> packets.isEmpty() ? rest.nextPacket() : packets.remove();
        return last;
    }

    @Override
    public int readByte() throws IOException {
        // Fast path: the whole value lies inside the current packet. The other fixed-width readers
        // follow the same pattern with their own widths.
        if (position + 1 <= limit) {
            return buffer[position++] & 0xFF;
        } else {
            readBytesInto(1, scratch);
            return scratch[0] & 0xFF;
        }
    }

    @Override
    public int readShort() throws IOException {
        if (position + 2 <= limit) {
            int result = ByteCodec.getShort(buffer, position);
            position += 2;
            return result;
        } else {
            return ByteCodec.getShort(readBytesInto(2, scratch), 0);
        }
    }

    @Override
    public int readInt24() throws IOException {
        if (position + 3 <= limit) {
            int result = ByteCodec.getInt24(buffer, position);
            position += 3;
            return result;
        } else {
            return ByteCodec.getInt24(readBytesInto(3, scratch), 0);
        }
    }

    @Override
    public int readInt() throws IOException {
        if (position + 4 <= limit) {
            int result = ByteCodec.getInt(buffer, position);
            position += 4;
            return result;
        } else {
            return ByteCodec.getInt(readBytesInto(4, scratch), 0);
        }
    }

    @Override
    public long readLong() throws IOException {
        if (position + 8 <= limit) {
            long result = ByteCodec.getLong(buffer, position);
            position += 8;
            return result;
        } else {
            return ByteCodec.getLong(readBytesInto(8, scratch), 0);
        }
    }

    @Override
    public float readFloat() throws IOException {
        byte[] valueData = buffer;
        // The start is taken before the check, so the fast path decodes from the position held
        // before the 4-byte advance.
        int valueStart = position;

        if (position + 4 > limit) {
            valueData = readBytesInto(4, scratch);
            valueStart = 0;
        } else {
            position += 4;
        }

        return ByteCodec.getFloat(valueData, valueStart);
    }

    @Override
    public double readDouble() throws IOException {
        byte[] valueData = buffer;
        int valueStart = position;

        if (position + 8 > limit) {
            valueData = readBytesInto(8, scratch);
            valueStart = 0;
        } else {
            position += 8;
        }

        return ByteCodec.getDouble(valueData, valueStart);
    }

    @Override
    public int readShortLE() throws IOException {
        if (position + 2 <= limit) {
            int result = ByteCodec.getShortLE(buffer, position);
            position += 2;
            return result;
        } else {
            return ByteCodec.getShortLE(readBytesInto(2, scratch), 0);
        }
    }

    @Override
    public int readInt24LE() throws IOException {
        if (position + 3 <= limit) {
            int result = ByteCodec.getInt24LE(buffer, position);
            position += 3;
            return result;
        } else {
            return ByteCodec.getInt24LE(readBytesInto(3, scratch), 0);
        }
    }

    @Override
    public int readIntLE() throws IOException {
        if (position + 4 <= limit) {
            int result = ByteCodec.getIntLE(buffer, position);
            position += 4;
            return result;
        } else {
            return ByteCodec.getIntLE(readBytesInto(4, scratch), 0);
        }
    }

    @Override
    public long readLongLE() throws IOException {
        if (position + 8 <= limit) {
            long result = ByteCodec.getLongLE(buffer, position);
            position += 8;
            return result;
        } else {
            return ByteCodec.getLongLE(readBytesInto(8, scratch), 0);
        }
    }

    @Override
    public float readFloatLE() throws IOException {
        // Always goes through a fresh array, with no in-packet fast path.
        return ByteCodec.getFloatLE(readBytes(4), 0);
    }

    @Override
    public double readDoubleLE() throws IOException {
        return ByteCodec.getDoubleLE(readBytes(8), 0);
    }

    @Override
    public byte[] readBytes(int count) throws IOException {
        return readBytesInto(count, new byte[count]);
    }

    @Override
    public byte[] readBytesInto(int count, byte[] buffer) throws IOException {
        if (canReadBytes(count)) {
            System.arraycopy(this.buffer, this.position, buffer, 0, count);
            this.position += count;
        } else {
            // Example: with limit 100, position 98 and count 4, this copies 2 bytes, loads the
            // next packet at index 8, then copies 2 more, leaving position 10.
            int totalLength = 0;

            while (totalLength < count) {
                int length = this.limit - this.position;
                int remaining = count - totalLength;

                // Takes only what is still needed from this packet, so position never passes
                // limit.
                if (length > remaining) {
                    length = remaining;
                }

                System.arraycopy(this.buffer, this.position, buffer, totalLength, length);

                this.position += length;

                totalLength += length;

                if (totalLength < count) {
                    // Releases before dropping the reference; the packet loaded next is not
                    // released until a later crossing leaves it.
                    if (currentPage != null && pendingRefill) {
                        currentPage.release();
                    }
                    this.buffer = null;
                    currentPage = null;
                    loadNextPage();
                    // Set after the load, so the packet just loaded becomes eligible for release
                    // when readBytesInto later leaves it.
                    pendingRefill = true;
                }
            }
        }

        return buffer;
    }

    @Override
    public byte[] readBytesRef(int count, ColumnSpec range) throws IOException {
        byte[] buffer = this.buffer;

        if (canReadBytes(count)) {
            range.start = position;
            range.end = position + count;
            position += count;
            pendingRefill = false;
        } else {
            buffer = new byte[count];
            readBytesInto(count, buffer);
            range.start = 0;
            range.end = count;
        }

        return buffer;
    }

    @Override
    public String readString(int count, Charset charset) throws IOException {
        byte[] valueData = buffer;
        int valueStart = position;

        if (position + count > limit) {
            // Values up to 256 bytes reuse scratch, which decodeString reads before returning;
            // longer ones get a fresh array.
            if (count <= scratch.length) {
                valueData = readBytesInto(count, scratch);
            } else {
                valueData = readBytes(count);
            }
            valueStart = 0;
        } else {
            position += count;
        }

        return ByteCodec.decodeString(valueData, valueStart, count, charset);
    }

    private boolean canReadBytes(int count) {
        return position + count <= limit;
    }

    private void loadNextPage() throws IOException {
        // Acts only after currentPage has been cleared. A null from the source leaves buffer,
        // position and limit as they were.
        if (currentPage == null) {
            currentPage = source.nextPacket();
            if (currentPage != null) {
                buffer = currentPage.getData();
                this.position = 0;

                if (buffer == null || buffer.length < 8) {
                    throw new IOException("Packet too short for header");
                }

                // Parse the 8-byte header; the packet's data ends at its stated length.
                limit = 8;
                // Fields are read in wire order, advancing position to 8, so reads start right
                // after the header.
                pageHeader.type = (short) (buffer[position++] & 0xFF);
                pageHeader.status = (short) (buffer[position++] & 0xFF);
                // Two bytes, high byte first; e.g. 0x01 0x2C gives 300.
                pageHeader.length = ((buffer[position++] & 0xFF) << 8) +
                               (buffer[position++] & 0xFF);
                pageHeader.channel = ((buffer[position++] & 0xFF) << 8) +
                               (buffer[position++] & 0xFF);
                pageHeader.packetId = (short) (buffer[position++] & 0xFF);
                // window keeps the signed byte, unlike the fields above, which are masked to
                // 0–255.
                pageHeader.window = buffer[position++];

                // A length below 8 would put limit inside the header, and one above the array
                // length would read past its end.
                if (pageHeader.length < 8 || pageHeader.length > buffer.length) {
                    throw new IOException("Invalid packet length: " + pageHeader.length);
                }

                limit = pageHeader.length;
            }
        }
    }
}
