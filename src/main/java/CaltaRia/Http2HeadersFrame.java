/*
 * Builds and parses HTTP/2 HEADERS frames and the HPACK header blocks they carry. encodeFrame puts
 * together the payload: an optional pad length, the priority fields, the HPACK block made from the
 * stream's requestHeaders, and zero padding. The framing itself is left to Http2Frame. decodeFrame
 * lets the superclass parse first, then strips those parts and decodes the block. Encoder and
 * decoder dynamic tables belong to the connection and change as fields are coded, so blocks must
 * be coded in the order they cross the wire.
 */
package CaltaRia;

import java.util.Vector;

class Http2HeadersFrame extends Http2Frame
{
    private static final String[] HOP_BY_HOP_HEADERS;
    /**
     * Defaults to true; when false, names and values are written as raw octets with the Huffman
     * bit clear.
     */
    private boolean huffmanEncoding;
    /**
     * Count of zero bytes after the header block; zero means no PADDED flag and no pad-length
     * byte.
     */
    private int padLength;
    /**
     * weight and streamDependency are written and read only when the PRIORITY flag (0x20) is set.
     */
    private int weight;
    private int streamDependency;
    /**
     * Filled by decodeFrame; encodeFrame encodes stream.requestHeaders and does not use this list.
     */
    private Vector headers;
    private Http2Stream stream;
    
    public void setHuffmanEncoding(final boolean huffmanEncoding) {
        this.huffmanEncoding = huffmanEncoding;
    }
    
    public Vector getHeaders() {
        return this.headers;
    }
    
    /**
     * Flag bits follow the HTTP/2 frame layout: 0x1 END_STREAM, 0x4 END_HEADERS, 0x8 PADDED, 0x20
     * PRIORITY; the setters OR a bit in and keep the other flags.
     */
    public boolean isEndStream() {
        return (this.getFlags() & 0x1) == 0x1;
    }
    
    public boolean isEndHeaders() {
        return (this.getFlags() & 0x4) == 0x4;
    }
    
    public boolean isPriority() {
        return (this.getFlags() & 0x20) == 0x20;
    }
    
    public void setEndStream() {
        this.setFlags(this.getFlags() | 0x1);
    }
    
    public void setEndHeaders() {
        this.setFlags(this.getFlags() | 0x4);
    }
    
    public Http2HeadersFrame(final Http2Stream stream) {
        this.huffmanEncoding = true;
        this.padLength = 0;
        this.weight = 0;
        this.streamDependency = 0;
        this.headers = new Vector();
        this.stream = null;
        this.stream = stream;
    }
    
    /**
     * Matches the listed names case-insensitively; "te" also counts unless its value is
     * "trailers", so ("TE", "trailers") gives false and ("te", "gzip") gives true.
     */
    public static boolean isHopByHopHeader(final String name, final String value) {
        for (final String header : Http2HeadersFrame.HOP_BY_HOP_HEADERS) {
            if (name.equalsIgnoreCase(header)) {
                return true;
            }
            if (name.equalsIgnoreCase("te") && !value.equalsIgnoreCase("trailers")) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public byte[] encodeFrame() {
        final ByteStream payload = new ByteStream();
        if (this.padLength > 0) {
            payload.writeByte(this.padLength);
            // Setting PADDED tells the receiver to read the first payload byte as the pad length.
            this.setFlags(this.getFlags() | 0x8);
        }
        if (this.isPriority()) {
            payload.writeInt(this.streamDependency);
            payload.writeByte(this.weight);
        }
        // Encoding adds entries to the connection's encoder table, so frames must be sent in the
        // order they are encoded.
        payload.write(encodeHeaders(this.huffmanEncoding, this.stream.requestHeaders, this.stream.getConnection().getEncoderTable(), this.stream.getConnection().getNeverIndexedHeaders()));
        if (this.padLength > 0) {
            payload.write(new byte[this.padLength]);
        }
        // Type 1 is HEADERS; type and payload must be set before the superclass writes the frame.
        this.setType(1);
        this.setPayload(payload.toByteArray());
        return super.encodeFrame();
    }
    
    @Override
    public void decodeFrame(final byte[] data) {
        super.decodeFrame(data);
        final ByteStream payload = new ByteStream(this.getPayload());
        if ((this.getFlags() & 0x8) == 0x8) {
            this.padLength = (payload.readByte() & 0xFF);
            // The padding must leave room for data: a length of 10 with a pad length of 10 is
            // rejected.
            if (this.padLength >= this.getLength()) {
                throw new BaseException(1, "PROTOCOL_ERROR: Received HeadersFrame has padLength greater than dataLength");
            }
        }
        if (this.isPriority()) {
            this.streamDependency = payload.readInt();
            this.weight = (payload.readByte() & 0xFF);
        }
        final byte[] block = payload.readRemaining();
        // The trailing padLength bytes are left out of the decoded block.
        this.headers = decodeHeaders(block, 0, block.length - this.padLength, this.stream);
    }
    
    // HPACK integer representation with a prefix of the given number of bits.
    public static byte[] encodeInteger(final int value, final int prefixBits) {
        final ByteList bytes = new ByteList();
        // With 5 prefix bits maxPrefix is 31: the value 10 fits in one byte, while 1337 becomes 31
        // followed by 1306 in 7-bit groups, giving the bytes 31, 154, 10.
        final int maxPrefix = (1 << prefixBits) - 1;
        if (value < maxPrefix) {
            bytes.add((byte)(value & 0xFF));
        }
        else {
            bytes.add((byte)(maxPrefix & 0xFF));
            int remainder = value - maxPrefix;
            while (remainder >= 128) {
                // Each continuation byte carries the low seven bits, least significant first, with
                // 0x80 marking that more bytes follow.
                bytes.add((byte)(remainder % 128 + 128 & 0xFF));
                remainder /= 128;
            }
            bytes.add((byte)(remainder & 0xFF));
        }
        return bytes.toArray();
    }
    
    public static int decodeInteger(final ByteStream in, final int prefixBits) {
        final int maxPrefix = (1 << prefixBits) - 1;
        int value = in.readByte() & 0xFF & maxPrefix;
        if (value < maxPrefix) {
            return value;
        }
        int shift = 0;
        int next;
        do {
            next = (in.readByte() & 0xFF);
            final long increment = (long)(next & 0x7F) << shift;
            // Stops a long or oversized continuation chain before it can overflow the int;
            // decoding 31, 154, 10 gives 31 + 26 + (10 << 7) = 1337.
            if (shift > 28 || value + increment > Integer.MAX_VALUE) {
                throw new BaseException(1, "COMPRESSION_ERROR: Received HPACK integer exceeds the supported range");
            }
            value += (int)increment;
            shift += 7;
        } while ((next & 0x80) == 0x80);
        return value;
    }
    
    public static byte[] encodeHeaders(final boolean useHuffman, final Vector headers, final HeaderTable headerTable, final String neverIndexedList) {
        // The never-indexed names arrive as a comma-separated list; an empty string yields no
        // names.
        final String[] neverIndexed = (neverIndexedList.length() > 0) ? ByteArrays.split(neverIndexedList, ",", true) : new String[0];
        final ByteStream out = new ByteStream();
        for (int i = 0; i < headers.size(); ++i) {
            boolean neverIndex = false;
            // Names are lowercased before table lookup and output, because HTTP/2 requires
            // lowercase field names.
            final String name = ((HeaderField)headers.get(i)).getName().toLowerCase();
            final String value = ((HeaderField)headers.get(i)).getValue();
            for (int j = 0; j < neverIndexed.length; ++j) {
                if (name.equalsIgnoreCase(neverIndexed[j])) {
                    neverIndex = true;
                    break;
                }
            }
            final int indexOfEntry = headerTable.indexOfEntry(new HeaderField(name, value));
            // A full name-and-value match is sent as one indexed field, with the 0x80 bit and a
            // 7-bit index, and the table is left unchanged.
            if (indexOfEntry != -1) {
                final byte[] encodedIndex = encodeInteger(indexOfEntry, 7);
                encodedIndex[0] |= 0x80;
                out.write(encodedIndex);
            }
            else {
                final int indexOfName = headerTable.indexOfName(name);
                if (indexOfName != -1) {
                    byte[] encodedName;
                    // Names in the never-indexed list get 0x10 with a 4-bit prefix (RFC 7541
                    // 6.2.3) and are never added to the table. Others use 0x40 with a 6-bit
                    // prefix and are added.
                    if (neverIndex) {
                        encodedName = encodeInteger(indexOfName, 4);
                        encodedName[0] |= 0x10;
                    }
                    else {
                        encodedName = encodeInteger(indexOfName, 6);
                        encodedName[0] |= 0x40;
                    }
                    out.write(encodedName);
                }
                else {
                    // A lone 0x10 or 0x40 byte carries name index 0, which means the name follows
                    // as a string literal.
                    if (neverIndex) {
                        out.append((byte)16);
                    }
                    else {
                        out.append((byte)64);
                    }
                    if (useHuffman) {
                        final byte[] encodedNameBytes = HuffmanCodec.encode(name);
                        final int length = encodedNameBytes.length;
                        final byte[] encodedLength = encodeInteger(length, 7);
                        // The 0x80 bit on the length's first byte is the Huffman flag, and the
                        // length counts encoded bytes.
                        encodedLength[0] |= 0x80;
                        out.write(encodedLength);
                        out.write(encodedNameBytes, 0, length);
                    }
                    else {
                        out.write(encodeInteger(name.length(), 7));
                        out.write(ByteArrays.toBytes(name));
                    }
                }
                if (useHuffman) {
                    final byte[] encodedValue = HuffmanCodec.encode(value);
                    final int valueLength = encodedValue.length;
                    final byte[] encodedLength = encodeInteger(valueLength, 7);
                    encodedLength[0] |= 0x80;
                    out.write(encodedLength);
                    out.write(encodedValue, 0, valueLength);
                }
                else {
                    out.write(encodeInteger(value.length(), 7));
                    out.write(ByteArrays.toBytes(value));
                }
                if (!neverIndex) {
                    headerTable.addEntry(name, value);
                    // Keeps the encoder table within a fixed 4096, whatever the connection's
                    // settings are.
                    headerTable.evictTo(4096);
                }
            }
        }
        return out.toByteArray();
    }
    
    private static String decodeString(final ByteStream in) {
        return decodeString(in, Integer.MAX_VALUE);
    }
    
    private static String decodeString(final ByteStream in, final int limit) {
        // The Huffman flag is peeked before decodeInteger consumes the byte that holds it.
        final boolean huffman = (in.peek(in.position()) & 0x80) == 0x80;
        final int length = decodeInteger(in, 7);
        // Rejects a string running past limit, measured from the current position: with limit 20,
        // position 15 and length 8, the check 8 > 5 fails.
        if (length > limit - in.position()) {
            throw new BaseException(1, "COMPRESSION_ERROR: Received header string length exceeds the header block");
        }
        if (huffman) {
            return HuffmanCodec.decode(in.readBytes(length));
        }
        return ByteArrays.fromBytes(in.readBytes(length));
    }
    
    private static HeaderField entryAt(final HeaderTable table, final int index) {
        HeaderField entry = null;
        // HPACK indices start at 1, so index 0 is invalid; out-of-range and null lookups give the
        // same COMPRESSION_ERROR.
        if (index > 0) {
            try {
                entry = table.getEntry(index);
            }
            catch (IndexOutOfBoundsException ex) {
                entry = null;
            }
        }
        if (entry == null) {
            throw new BaseException(1, "COMPRESSION_ERROR: Received invalid header table index " + index);
        }
        return entry;
    }
    
    public static Vector decodeHeaders(final byte[] block, final int offset, final int length, final Http2Stream stream) {
        final HeaderTable decoderTable = stream.getConnection().getDecoderTable();
        final Vector<HeaderField> headers = new Vector<HeaderField>();
        final ByteStream in = new ByteStream(block);
        final int limit = length - offset;
        // Each branch below consumes at least one byte, so the loop always advances toward length.
        while (in.position() + offset < length) {
            int index = 0;
            String name = "";
            String value = "";
            final byte first = in.peek(in.position());
            // Indexed field: both name and value come from the table, which stays unchanged.
            if ((first & 0x80) == 0x80) {
                index = decodeInteger(in, 7);
                final HeaderField entry = entryAt(decoderTable, index);
                name = entry.getName();
                value = entry.getValue();
            }
            else if ((first & 0x40) == 0x40) {
                // Literal with incremental indexing; a first byte of exactly 64 carries name index
                // 0, so that byte is skipped and the name is read as a string.
                if (first != 64) {
                    name = entryAt(decoderTable, decodeInteger(in, 6)).getName();
                }
                else {
                    in.readByte();
                    name = decodeString(in, limit);
                }
                value = decodeString(in, limit);
                // Only this representation adds to the decoder table, which is trimmed to the
                // connection's maximum size.
                decoderTable.addEntry(name, value);
                decoderTable.evictTo(stream.getConnection().getMaxHeaderTableSize());
            }
            else if ((first & 0x30) == 0x10) {
                if (first != 16) {
                    name = entryAt(decoderTable, decodeInteger(in, 4)).getName();
                }
                else {
                    in.readByte();
                    name = decodeString(in, limit);
                }
                value = decodeString(in, limit);
            }
            else if ((first & 0xF) == first) {
                if (first != 0) {
                    name = entryAt(decoderTable, decodeInteger(in, 4)).getName();
                }
                else {
                    in.readByte();
                    name = decodeString(in, limit);
                }
                value = decodeString(in, limit);
            }
            else if ((first & 0x20) == 0x20) {
                index = decodeInteger(in, 5);
                if (index > stream.getConnection().getMaxHeaderTableSize()) {
                    throw new BaseException(1, "COMPRESSION_ERROR: Received header table size update exceeds SETTINGS_HEADER_TABLE_SIZE");
                }
                stream.getConnection().setHeaderTableSize(index);
                decoderTable.evictTo(index);
                stream.getConnection().log("HTTP/2 Headers frame received. SETTINGS_HEADER_TABLE_SIZE : " + index + ".", "Info");
                continue;
            }
            headers.add(new HeaderField(name, value));
        }
        return headers;
    }
    
    static {
        HOP_BY_HOP_HEADERS = new String[] { "connection", "keep-alive", "proxy-connection", "transfer-encoding", "upgrade" };
    }
}
