package CaltaRia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Abstract reader of the tokens in a response stream.
 */
abstract class BaseTokenReader
{
    /**
     * The packet reader
     */
    protected final PacketReader stream;

    /**
     * The reader settings
     */
    protected final ReaderSettings settings;

    /**
     * Context this reader reports to: its completed flag is cleared here and set again by close(),
     * and its transaction id follows the environment-change tokens read in the constructor.
     */
    protected final ResponseContext source;

    /**
     * The column specifications
     */
    protected ColumnSet columns;

    /**
     * Column value store
     */
    protected Object[] values;

    /**
     * Total of the counts reported by the done tokens
     */
    protected long rowsAffected;

    /**
     * Columns indexed by name
     */
    protected HashMap<String, Integer> columnIndexes;

    /**
     * Tokens read from the stream
     */
    protected final List<Base> tokens;

    /**
     * reader is closed
     */
    private boolean closed = false;

    /**
     * reader has finished
     */
    protected boolean finished = false;

    /**
     * Create an instance of reader
     * @param stream The source stream
     * @param source The context the reader works for
     * @param defer Skip the parsing in the ctor
     * @throws Exception
     */
    protected BaseTokenReader(PacketReader stream, ResponseContext source, boolean defer) throws Exception
    {
        this.stream = stream;
        settings = source.getSettings();
        this.source = source;
        rowsAffected = 0;
        // Stays false until close() runs, so the context shows a response still being read.
        this.source.setCompleted(false);
        tokens = new ArrayList<Base>();

        // With defer set, nothing is parsed and columns, values and columnIndexes stay null until
        // they are assigned elsewhere.
        if (defer)
            return;

        // Empty default, so a stream that ends before any column metadata still gives a
        // zero-column set.
        ColumnMetadataToken metadata = new ColumnMetadataToken(new ColumnSpec[0]);
        // Reads tokens until column metadata or a return value arrives, or the stream runs out.
        // Types not listed below, such as info tokens, are read and then dropped.
        while (true)
        {
            // The flags go in as the startPos argument.
            Base token = readToken(stream, settings.flags);
            if (token.tokenType == 129)
            {
                metadata = (ColumnMetadataToken)token;
                break;
            }
            else if (token.tokenType == 170)
            {
                ErrorToken error = (ErrorToken)token;
                tokens.add(error);
            }
            else if (token.tokenType == 253)
            {
                DoneToken done = (DoneToken)token;
                rowsAffected += done.count;
                tokens.add(token);
            }
            else if (token.tokenType == 229)
            {
                MessageToken message = (MessageToken)token;
                tokens.add(message);
            }
            else if (token.tokenType == 172)
            {
                ReturnValueToken returnValue = (ReturnValueToken)token;
                tokens.add(returnValue);
                // A return value also ends the prelude; the column set then stays empty.
                break;
            }
            else if (token.tokenType == 255)
            {
                DoneInProcToken done = (DoneInProcToken)token;
                rowsAffected += done.count;
                tokens.add(token);
            }
            else if (token.tokenType == 254)
            {
                DoneProcToken doneProc = (DoneProcToken)token;
                rowsAffected += doneProc.count;
                tokens.add(token);
            }
            else if (token.tokenType == 227)
            {
                EnvChangeToken envChange = (EnvChangeToken)token;
                // Only these change types update the transaction id and are kept; other
                // environment changes are dropped.
                if (envChange.changeType == 8 || envChange.changeType == 9 ||
                    envChange.changeType == 10 || envChange.changeType == 17)
                {
                    // A null new value resets the id to 0. Otherwise the id is the long read from
                    // offset 0 of the value bytes.
                    if (envChange.newValue == null)
                        source.setTransactionId(0);
                    else
                        source.setTransactionId(ByteUtil.readLong((byte[])envChange.newValue, 0));
                    tokens.add(envChange);
                }
            }

            // Checked after every token, so running out of data ends the loop even without column
            // metadata.
            if (!stream.hasMore())
                break;
        }

        setColumns(metadata.columns);
    }

    /**
     * Takes the column specifications of a result, for the rows that follow.
     * @param specs The columns of the COLMETADATA token
     */
    protected void setColumns(ColumnSpec[] specs)
    {
        columns = new ColumnSet(specs);
        values = new Object[columns.count];
        columnIndexes = new HashMap<String, Integer>();

        // With duplicate column names the later index overwrites the earlier, so lookup by name
        // finds the last one.
        for (int i = 0; i < columns.specs.length; i++)
        {
            ColumnSpec spec = columns.specs[i];
            columnIndexes.put(spec.name, i);
        }
    }

    /**
     * Create an instance of reader with settings
     * @param stream The source stream
     * @param source The context the reader works for
     * @throws Exception
     */
    protected BaseTokenReader(PacketReader stream, ResponseContext source) throws Exception
    {
        this(stream, source, false);
    }

    /**
     * Read next token from the stream.
     * @return True if next token is available, otherwise false.
     */
    public abstract boolean readNext() throws Exception;

    /**
     * Get the total of the counts reported by the done tokens
     * @return The accumulated count.
     */
    public long getRowsAffected()
    {
        return rowsAffected;
    }

    /**
     * Close the reader instance.
     */
    public void close() throws Exception
    {
        // Repeated calls do nothing.
        if (closed)
            return;

        // Unread data is skipped only if some is left; either way the context is then marked
        // completed.
        if (stream.hasMore())
            finish();

        source.setCompleted(true);
        closed = true;
    }

    /**
     * Get columns information of the row.
     * @return Columns info in the row.
     */
    public ColumnSpec[] getColumns() throws Exception
    {
        return columns.specs;
    }

    /**
     * Get the value at column index.
     * @param i Column index
     * @return Column value
     */
    public Object getValue(int i) throws Exception
    {
        return getValueOrRaw(i, false);
    }

    /**
     * Get the value at column with name.
     * @param name Column name
     * @return Column value
     */
    public Object getValueByName(String name) throws Exception
    {
        // An unknown name returns null, the same as a null column value.
        if (!columnIndexes.containsKey(name))
            return null;

        int i = columnIndexes.get(name);
        return getValue(i);
    }

    /**
     * Get the value at column index with raw bytes.
     * @param i Column index
     * @param raw Raw mode
     * @return Column raw value
     */
    public Object getValueOrRaw(int i, boolean raw) throws Exception
    {
        Object value = values[i];
        // An exception stored in a value slot is thrown when the value is read, not when the row
        // was parsed.
        if (value instanceof Exception)
            throw (Exception)value;

        return decodeValue(value, getColumns()[i], raw);
    }

    /**
     * Get the tokens in the response
     * @return Response token list.
     */
    public List<Base> getTokens()
    {
        return tokens;
    }

    /**
     * Read token from the stream
     * @param reader The packet reader.
     * @param startPos Value passed on to the token parsers.
     * @return The token parsed.
     * @throws Exception
     */
    protected Base readToken(PacketReader reader, long startPos) throws Exception
    {
        // The token type is the single byte that starts each token.
        int tokenType = reader.readByte();
        // The subclass hook is asked first, so it can take over any type, including those rejected
        // below.
        if (handlesToken(tokenType))
            return readCustomToken(reader, tokenType, startPos);

        Base token = null;
        switch (tokenType)
        {
        case 1:
        case 136:
        case 164:
        case 165:
        case 211:
        case 228:
            throw ParseErrors.create(
                "parseTokens",
                "The token type {0} is not supported.",
                new Object[] { Integer.valueOf(tokenType) }
            );
        // No parser runs for this type and the token is null.
        case 120:
            break;
        case 121:
            token = TokenParser.parseReturnStatus(reader, startPos);
            break;
        case 129:
            // Column metadata, done-proc and done-in-proc parse from the stream field with the
            // settings flags, not from the reader and startPos arguments.
            token = TokenParser.parseColumnMetadata(stream, settings.flags);
            break;
        case 169:
            token = TokenParser.parseOrder(reader, settings.flags);
            break;
        case 170:
            token = TokenParser.parseError(reader, startPos);
            break;
        case 171:
            token = TokenParser.parseInfo(reader, startPos);
            break;
        case 172:
            token = TokenParser.parseReturnValue(reader, startPos);
            break;
        case 173:
            token = TokenParser.parseLoginAck(reader, startPos);
            break;
        case 209:
            // Row parsers fill the shared values array in place, so it must match the current
            // column specs.
            token = RowParser.parseRow(reader, columns.specs, values, startPos);
            break;
        case 210:
            token = RowParser.parseNbcRow(reader, columns.specs, values, settings.flags);
            break;
        case 226:
            token = TokenParser.parseMarkerToken(reader);
            break;
        case 227:
            token = TokenParser.parseEnvChange(reader, startPos);
            break;
        case 237:
            token = TokenParser.parseSspi(reader);
            break;
        case 253:
            token = TokenParser.parseDone(reader, startPos);
            break;
        case 254:
            token = TokenParser.parseDoneProc(stream, settings.flags);
            break;
        case 255:
            token = TokenParser.parseDoneInProc(stream, settings.flags);
            break;
        default:
            throw ParseErrors.create(
                "parseToken",
                "The token type {0} is not supported.",
                new Object[] { Integer.valueOf(tokenType) }
            );
        }

        return token;
    }

    /**
     * Determine if sql token type handled in this reader
     * @param token Type of sql token.
     * @return Whether this type will be handled in the reader.
     */
    protected boolean handlesToken(int token)
    {
        return false;
    }

    /**
     * Custom read up method
     *
     * @param reader the packet reader.
     * @param tokenType the token type.
     * @param startPos value passed on to the token parser.
     * @return the token parsed.
     */
    protected Base readCustomToken(PacketReader reader, int tokenType, long startPos) throws Exception
    {
        return null;
    }

    /**
     * Finish loading the response data
     * @throws Exception
     */
    protected void finish() throws Exception
    {
        finished = true;
        stream.skipRemaining();
    }

    /**
     * Decode data by the column's data type
     * @param value Value to decode
     * @param column Data schema
     * @param raw Raw mode
     * @return Java language object
     * @throws Exception
     */
    protected Object decodeValue(Object value, ColumnSpec column, boolean raw) throws Exception
    {
        // A null stays null whatever the column type.
        if (value == null)
            return null;

        // Byte-backed values are decoded from the column.start to column.end slice of the stored
        // array.
        switch (column.type.code)
        {
        case 35:
        case 167:
        case 175:
            // Raw mode keeps the bytes only for the string types; dates, times and guids are
            // decoded either way.
            if (!raw)
                value = column.type.encoding.decode((byte[])value, column.start, column.end - column.start);
            break;
        case 36:
            value = stream.readGuid((byte[])value, column.start);
            break;
        case 40:
            value = stream.readDate((byte[])value, column.start);
            break;
        case 41:
            value = stream.readTime((byte[])value, column.start, column.type.scale);
            break;
        case 42:
            // -1 is passed as the offset here; type 43 reads its offset from the last two bytes of
            // the slice instead.
            value = stream.readDateTimeOffset((byte[])value, column.start, column.type.scale, -1);
            break;
        case 43:
            value = stream.readDateTimeOffset((byte[])value, column.start, column.type.scale, ByteUtil.readShort((byte[])value, column.end - 2));
            break;
        case 58:
            value = stream.readSmallDateTime((byte[])value, column.start, settings.flags);
            break;
        case 61:
            value = stream.readDateTime((byte[])value, column.start, settings.flags);
            break;
        case 99:
        case 231:
        case 239:
        case 241:
            if (!raw)
                value = ByteUtil.decodeString((byte[])value, column.start, column.end - column.start, Charsets.UNICODE);
            break;
        case 111:
            // 4-byte values use the short date-time layout
            if (column.end - column.start == 4)
                value = stream.readSmallDateTime((byte[])value, column.start, settings.flags);
            else
                value = stream.readDateTime((byte[])value, column.start, settings.flags);
            break;
        // Other types are returned as they were stored.
        default:
            break;
        }

        return value;
    }
}
