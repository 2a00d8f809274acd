/*
 * Static readers, one per TDS token kind, that consume a token's body from a PacketReader and
 * return it as a Base object, plus helpers for TYPE_INFO and the two length-prefixed UCS-2 string
 * forms. Each reader must be called just after the type byte. The next token is found only if the
 * reader reads every field of the body, which is why fields that are not kept are still read and
 * dropped. None of the readers uses the flags argument.
 */
package CaltaRia;

/**
 * Reads the body of each TDS token (MS-TDS 2.2.7) after its type byte. The long argument is the
 * reader's setting flags.
 */
final class TokenParser
{
    public static Base parseReturnStatus(PacketReader reader, long flags) throws Exception
    {
        return new CodeMessage(reader.readIntLE());
    }

    public static Base parseColumnMetadata(PacketReader reader, long flags) throws Exception
    {
        // Masking with 0xFFFF reads the count as unsigned, so a sign-extended short still gives 0
        // to 65535.
        int count = reader.readShortLE() & 0xFFFF;
        // 0xFFFF stands for no metadata at all.
        if (count == 0xFFFF)
            count = 0;
        ColumnSpec[] columns = new ColumnSpec[count];
        // Each column is a 4-byte user type, 2-byte flags, TYPE_INFO and a B_VARCHAR name, read in
        // that order.
        for (int i = 0; i < count; i++)
        {
            ColumnSpec column = new ColumnSpec();
            reader.readIntLE(); // user type
            column.flags = reader.readShortLE();
            column.type = readTypeInfo(reader);
            column.name = readBString(reader);
            columns[i] = column;
        }
        return new ColumnMetadataToken(columns);
    }

    public static Base parseOrder(PacketReader reader, long flags) throws Exception
    {
        // Skips the whole body: a 2-byte unsigned length, then that many bytes.
        reader.readBytes(reader.readShortLE() & 0xFFFF);
        return new Base(169);
    }

    public static Base parseError(PacketReader reader, long flags) throws Exception
    {
        // The token length is not used; the fields after it are read one by one, so together they
        // must span exactly that length.
        reader.readShortLE(); // length
        int number = reader.readIntLE();
        int state = reader.readByte();
        int severity = reader.readByte();
        String message = readUsString(reader);
        readBString(reader); // server
        readBString(reader); // procedure
        reader.readIntLE(); // line
        return new ErrorToken(severity, new Empty(number, state, message));
    }

    public static Base parseInfo(PacketReader reader, long flags) throws Exception
    {
        // The info token has the error token's layout, so it is parsed as one and its fields are
        // copied into a MessageToken.
        ErrorToken error = (ErrorToken) parseError(reader, flags);
        return new MessageToken(171, error.code, error.value);
    }

    public static Base parseReturnValue(PacketReader reader, long flags) throws Exception
    {
        // Ordinal, status and user type are read only to keep the reader aligned.
        reader.readShortLE(); // ordinal
        String name = readBString(reader);
        reader.readByte(); // status
        reader.readIntLE(); // user type
        ColumnSpec column = new ColumnSpec();
        column.flags = reader.readShortLE();
        column.type = readTypeInfo(reader);
        // RowParser.readValue reads the value as it would a row column with these flags and this
        // TYPE_INFO.
        return new ReturnValueToken(name, RowParser.readValue(reader, column));
    }

    public static Base parseLoginAck(PacketReader reader, long flags) throws Exception
    {
        // Skips the body by its 2-byte length; no field is kept.
        reader.readBytes(reader.readShortLE() & 0xFFFF);
        return new Base(173);
    }

    public static Base parseEnvChange(PacketReader reader, long flags) throws Exception
    {
        // The length includes the change-type byte, so the default case skips length - 1 bytes: a
        // length of 10 reads 1 type byte and skips 9.
        int length = reader.readShortLE() & 0xFFFF;
        int changeType = reader.readByte();
        Object newValue;
        Object oldValue;
        switch (changeType)
        {
        // Collation and transaction changes carry bytes.
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 17:
            // Each value is a 1-byte length and that many bytes, new value first; a length of 0
            // gives null.
            newValue = readBytesOrNull(reader, reader.readByte());
            oldValue = readBytesOrNull(reader, reader.readByte());
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 13:
        case 19:
            // Both values are B_VARCHAR strings, the new one first.
            newValue = readBString(reader);
            oldValue = readBString(reader);
            break;
        default:
            reader.readBytes(length - 1);
            newValue = null;
            oldValue = null;
            break;
        }
        return new EnvChangeToken(changeType, newValue, oldValue);
    }

    public static Base parseDone(PacketReader reader, long flags) throws Exception
    {
        // Java evaluates arguments left to right, so the two shorts and then the 8-byte long are
        // read in argument order, which must match the wire order.
        return new DoneToken(253, reader.readShortLE(), reader.readShortLE(), reader.readLongLE());
    }

    public static Base parseDoneProc(PacketReader reader, long flags) throws Exception
    {
        // The fields go into locals first because the constructor takes them in a different order
        // from the wire; the 8-byte value is cast to int, keeping its low 32 bits.
        int status = reader.readShortLE();
        int command = reader.readShortLE();
        return new DoneProcToken(command, (int) reader.readLongLE(), status);
    }

    public static Base parseDoneInProc(PacketReader reader, long flags) throws Exception
    {
        return new DoneInProcToken(reader.readShortLE(), reader.readShortLE(), reader.readLongLE());
    }

    public static Base parseMarkerToken(PacketReader reader) throws Exception
    {
        // No body follows the type byte of this token, so nothing is read.
        return new Base(226);
    }

    public static Base parseSspi(PacketReader reader) throws Exception
    {
        reader.readBytes(reader.readShortLE() & 0xFFFF);
        return new Base(237);
    }

    /**
     * TYPE_INFO: the type code, then by type its size, precision and scale, or its collation.
     */
    static RawType readTypeInfo(PacketReader reader) throws Exception
    {
        RawType type = new RawType();
        type.code = reader.readByte();
        switch (type.code)
        {
        // This code has no size field, so nothing is read and no size is set.
        case 31:
            break;
        // Fixed-length codes: the size follows from the code alone and nothing more is read.
        case 48:
        case 50:
            type.size = 1;
            break;
        case 52:
            type.size = 2;
            break;
        case 56:
        case 58:
        case 59:
            type.size = 4;
            break;
        case 61:
        case 62:
        case 127:
            type.size = 8;
            break;
        // Variable-length codes: a 1-byte size follows.
        case 36:
        case 38:
        case 104:
        case 109:
        case 111:
            type.size = reader.readByte();
            break;
        // A size byte, then precision and scale bytes.
        case 106:
        case 108:
            type.size = reader.readByte();
            type.precision = reader.readByte();
            type.scale = reader.readByte();
            break;
        case 40:
            type.size = 3;
            break;
        // The size is derived from the scale: timeLength(scale) plus 0, 3 or 5 bytes for codes 41,
        // 42 and 43.
        case 41:
        case 42:
        case 43:
            type.scale = reader.readByte();
            type.size = PacketReader.timeLength(type.scale) + (type.code == 41 ? 0 : type.code == 42 ? 3 : 5);
            break;
        // A 2-byte unsigned size and no collation.
        case 165:
        case 173:
            type.size = reader.readShortLE() & 0xFFFF;
            break;
        // A 2-byte size, then 5 collation bytes that are always read to keep alignment. Only codes
        // 167 and 175 (those below 231) take an encoding from them.
        case 167:
        case 175:
        case 231:
        case 239:
            type.size = reader.readShortLE() & 0xFFFF;
            byte[] collation = reader.readBytes(5);
            if (type.code < 231)
                type.encoding = Charsets.forCollation(collation);
            break;
        // Any other code stops parsing, since the bytes that follow could not be measured.
        default:
            throw ParseErrors.create("parseTypeInfo", "The data type {0} is not supported.", new Object[] { Integer.valueOf(type.code) });
        }
        return type;
    }

    /** B_VARCHAR: a length byte, then that many UCS-2 characters. */
    static String readBString(PacketReader reader) throws Exception
    {
        // The length byte counts characters, so it is doubled into a byte count: 5 characters read
        // 10 bytes.
        return reader.readString(reader.readByte() * 2, java.nio.charset.StandardCharsets.UTF_16LE);
    }

    /** US_VARCHAR: a 2-byte length, then that many UCS-2 characters. */
    static String readUsString(PacketReader reader) throws Exception
    {
        // The masked 2-byte count is doubled in the same way: 300 characters read 600 bytes.
        return reader.readString((reader.readShortLE() & 0xFFFF) * 2, java.nio.charset.StandardCharsets.UTF_16LE);
    }

    private static byte[] readBytesOrNull(PacketReader reader, int length) throws Exception
    {
        // A zero length reads nothing and gives null rather than an empty array.
        return length == 0 ? null : reader.readBytes(length);
    }
}
