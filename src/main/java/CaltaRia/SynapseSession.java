/*
 * Opens a TCP connection to the configured server and logs in over TDS. It then sends SQL batches,
 * RPC calls and bulk-load rows, and hands back a token reader over each response. Plain logins
 * send PRELOGIN and then LOGIN7 and check the answers, while the AzureAD scheme hands the exchange
 * to fedAuthLogin. Each request first buffers what is left of the previous response through
 * holdResponse, sends its message as packets with send, and starts a new PageReader that pulls
 * packets back through nextPacket. A running packet id and the transaction id that the response
 * side sets are shared by every message, and any I/O failure closes the socket so that isClosed
 * reports the session as dead.
 */
package CaltaRia;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * A TDS session with the server: the socket, the PRELOGIN and LOGIN7 exchange (MS-TDS 2.2.6.5,
 * 2.2.6.4), and SQL batches. Responses are read as TDS packets through a PageReader.
 */
final class SynapseSession implements PacketSource, ResponseContext, TdsProtocol
{
    /**
     * Packets sent from here never exceed this size, header included, and LOGIN7 asks the server
     * for the same size.
     */
    private static final int PACKET_SIZE = 4096;
    private static final int TDS_VERSION = 0x74000004;

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final ReaderSettings settings = new ReaderSettings();
    /**
     * Counts every packet sent on this session; only its low byte goes in a header, so the value
     * written wraps to 0 after 255.
     */
    private int packetId;
    /**
     * Set from responses through setTransactionId and written into every request's ALL_HEADERS; it
     * stays 0 until a response sets it.
     */
    private long transactionId;
    /** The packets of the last response, which a result may still be reading */
    private PageReader response;
    /**
     * Read once from the configuration; it bounds how many leftover packets holdResponse may pull
     * into memory.
     */
    private final int maxPacketsToBuffer;

    public SynapseSession(ConnectionConfig config) throws Exception
    {
        // Timeout is given in seconds. The same value in milliseconds bounds both the connect and
        // every later read, and 0 leaves both unbounded, as Socket treats it.
        int timeout = config.getInt("Timeout") * 1000;
        socket = new Socket();
        socket.connect(new InetSocketAddress(config.get("Server"), config.getInt("Port")), timeout);
        socket.setSoTimeout(timeout);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        maxPacketsToBuffer = config.getInt("MaxPacketsToBuffer");
        try
        {
            // The AzureAD scheme logs in through fedAuthLogin. Every other scheme sends PRELOGIN
            // and then LOGIN7 here, in that order.
            if ("AzureAD".equalsIgnoreCase(config.get("AuthScheme")))
                fedAuthLogin(config);
            else
            {
                prelogin(config.getBoolean("Encrypt"));
                login(config);
            }
        }
        catch (Exception e)
        {
            // A failed login closes the socket before the error goes on, so no half-open
            // connection is left behind.
            socket.close();
            throw e;
        }
    }

    /**
     * Offers VERSION and ENCRYPTION; the answer must leave the connection unencrypted, as this
     * driver speaks TDS without TLS.
     */
    private void prelogin(boolean encrypt) throws Exception
    {
        // 18 bytes: two 5-byte option entries and the 0xFF terminator make 11, then 6 bytes of
        // version data at offset 11 and 1 byte of encryption at offset 17, which is why those
        // offsets appear in the entries. The buffer keeps ByteBuffer's default big-endian order
        // for these offsets and lengths.
        ByteBuffer b = ByteBuffer.allocate(18);
        b.put((byte) 0).putShort((short) 11).putShort((short) 6);
        b.put((byte) 1).putShort((short) 17).putShort((short) 1);
        b.put((byte) 0xFF);
        b.putInt(0x0C000000).putShort((short) 0);
        // The encryption byte offered is 1 when Encrypt is set and 2 otherwise.
        b.put((byte) (encrypt ? 1 : 2));
        send(18, b.array());

        // The answer fits one packet; its option offsets count from the end of the header.
        byte[] answer = nextPacket().getData();
        // Walks the answer's option entries, 5 bytes each (token, offset, length), from just after
        // the 8-byte packet header up to the 0xFF terminator or the end of the data.
        for (int i = 8; i < answer.length && (answer[i] & 0xFF) != 0xFF; i += 5)
        {
            if (answer[i] == 1)
            {
                // The entry's offset counts from the end of the header, so 8 is added to index the
                // packet; an offset of 11, for example, reads byte 19.
                int encryption = answer[8 + ByteCodec.getShort(answer, i + 1)];
                // Setting Encrypt always fails here, whatever the server answers; otherwise only
                // an answer of 1 or 3 ends the login.
                if (encrypt || encryption == 1 || encryption == 3)
                    throw new SQLException("The server and the driver do not agree on encryption: this driver does not encrypt, and the server answered " + encryption + ".", "08001");
            }
        }
    }

    private void login(ConnectionConfig config) throws Exception
    {
        // A missing password is sent as an empty field.
        String password = config.get("Password") == null ? "" : config.get("Password");
        // The nine variable fields in the order LOGIN7 lays them out; the two empty strings fill
        // slots that carry nothing.
        String[] fields = new String[] {
            socket.getLocalAddress().getHostName(), config.get("User"), password,
            DriverInfo.getProviderInfo("Product"), config.get("Server"), "",
            DriverInfo.getProviderInfo("Edition"), "", config.get("Database") };
        // 94 is the fixed part of LOGIN7 before the field data: 36 bytes of header values and
        // flags, 36 bytes of offset and length pairs for the nine fields, 6 bytes of client id,
        // and 12 bytes for three more pairs and a 4-byte length. Each field then adds two bytes
        // per character, so a user "sa" adds 4.
        int length = 94;
        for (String field : fields)
            length += (field == null ? 0 : field.length()) * 2;

        // LOGIN7 is little-endian, unlike the PRELOGIN buffer.
        ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(length).putInt(TDS_VERSION).putInt(PACKET_SIZE).putInt(7).putInt(0).putInt(0);
        // Option flags: USE_DB, INIT_DB_FATAL and SET_LANG on; INIT_LANG_FATAL and ODBC; a
        // read-only intent in the type flags.
        b.put((byte) 0xE0).put((byte) 0x03);
        b.put((byte) ("ReadOnly".equalsIgnoreCase(config.get("ApplicationIntent")) ? 0x20 : 0)).put((byte) 0);
        b.putInt(0).putInt(0x409);
        // Offsets are byte positions counted from the start of LOGIN7, while lengths are in
        // characters: a 5-character host at 94 puts the next field at 104.
        int offset = 94;
        for (String field : fields)
        {
            int chars = field == null ? 0 : field.length();
            b.putShort((short) offset).putShort((short) chars);
            offset += chars * 2;
        }
        // Six zero bytes fill the client id.
        b.put(new byte[6]);
        // The last three pairs all point at the end of the field data with length 0, and the zero
        // 4-byte length after them ends the fixed part.
        for (int i = 0; i < 3; i++)
            b.putShort((short) offset).putShort((short) 0);
        b.putInt(0);
        for (int i = 0; i < fields.length; i++)
        {
            byte[] data = fields[i] == null ? new byte[0] : fields[i].getBytes(StandardCharsets.UTF_16LE);
            // The password goes with the nibbles of each byte swapped, then XORed with 0xA5.
            if (i == 2)
            {
                // For example, the byte 0x61 becomes 0x16 after the swap and 0xB3 after the XOR.
                for (int j = 0; j < data.length; j++)
                    data[j] = (byte) ((((data[j] & 0x0F) << 4) | ((data[j] & 0xF0) >> 4)) ^ 0xA5);
            }
            b.put(data);
        }
        send(16, b.array());

        // The reader is closed before errors are checked, as readResponse does for a response
        // without columns, and a login error surfaces with SQLSTATE 28000.
        BaseTokenReader reader = startResponse();
        reader.close();
        throwErrors(reader, 0, "28000");
    }

    /**
     * Logs in with an Azure AD access token. Given as OAuthAccessToken, it goes in LOGIN7's FEDAUTH
     * extension; else the server names its STS and SPN first (FEDAUTHINFO), a token is got from
     * there, and sent after.
     */
    private void fedAuthLogin(ConnectionConfig config) throws Exception
    {
        LoginOptions options = new LoginOptions();
        options.encrypt = config.getBoolean("Encrypt");
        options.applicationIntent = config.get("ApplicationIntent");
        options.userName = config.get("User");
        options.serverName = config.get("Server");
        options.database = config.get("Database");
        options.packetSize = PACKET_SIZE;
        PersistStore store = new PersistStore();
        store.put("oauthaccesstoken", config.get("OAuthAccessToken"));
        store.put("oauthclientid", config.get("OAuthClientId"));
        Channel channel = new Channel(this);
        ConnectionInfo info = new ConnectionInfo(config.get("Server"), config.getInt("Port"));
        AuthHandler authHandler = null;
        FedAuthLogin7Handler handler;
        // A blank OAuthAccessToken means a token must be fetched, so only then is an AuthHandler
        // made, and the same handler goes to the login handler too.
        if (!Platform.isBlank(config.get("OAuthAccessToken")))
            handler = new FedAuthLogin7Handler(channel, info, options, config, store);
        else
            handler = new FedAuthLogin7Handler(channel, info, options, config, store, authHandler = new AuthHandler(config));
        // The steps run in this order: LOGIN7 first, then a token is fetched only when there is an
        // AuthHandler, and the token is sent last.
        handler.sendLogin();
        if (authHandler != null)
            authHandler.authenticate(store);
        handler.sendAuthToken();
    }

    /**
     * Sends a SQL batch: ALL_HEADERS with the current transaction, then the SQL as UCS-2.
     * @return The reader of the response, at the columns of its first result.
     */
    public BaseTokenReader execute(String sql) throws Exception
    {
        // The SQL goes as UTF-16LE, two bytes per 16-bit unit, after the 22-byte header that
        // request adds.
        return request(1, sql.getBytes(StandardCharsets.UTF_16LE));
    }

    /**
     * Sends an RPC request (MS-TDS 2.2.6.6): ALL_HEADERS, then one or more procedure calls.
     */
    public BaseTokenReader call(byte[] calls) throws Exception
    {
        return request(3, calls);
    }

    /**
     * Sends a BULK LOAD message (MS-TDS 2.2.6.1): the rows of the INSERT BULK just sent.
     */
    public BaseTokenReader bulkLoad(byte[] rows) throws Exception
    {
        // Bulk rows go without the ALL_HEADERS block that request adds, but leftover packets of
        // the previous response are still buffered first.
        holdResponse();
        send(7, rows);
        return startResponse();
    }

    private BaseTokenReader request(int type, byte[] body) throws Exception
    {
        holdResponse();
        // ALL_HEADERS takes 22 bytes: its total length, then one 18-byte header made of its own
        // length, type 2, the 8-byte transaction id and a request count of 1.
        ByteBuffer b = ByteBuffer.allocate(22 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(22).putInt(18).putShort((short) 2).putLong(transactionId).putInt(1);
        b.put(body);
        send(type, b.array());
        return startResponse();
    }

    private BaseTokenReader startResponse() throws Exception
    {
        // The new PageReader replaces the old one as the response that holdResponse will later
        // drain; the earlier reader is no longer tracked here.
        response = new PageReader(this);
        return new ResponseReader(response, this);
    }

    /**
     * Reads what is left of the last response's packets into memory before the next request goes
     * out, so that a result still open reads on from there. Past MaxPacketsToBuffer packets the
     * request is refused instead.
     */
    private void holdResponse() throws Exception
    {
        // Nothing is held before the first request, while response is still null.
        if (response != null && !response.bufferRemaining(maxPacketsToBuffer))
            throw new SQLException("A result still being read on this connection has more than " + maxPacketsToBuffer + " packets left (MaxPacketsToBuffer): read it to its end or close it first.", "HY000");
    }

    /**
     * Throws the first error among the reader's tokens from index from on as an SQLException with
     * the server's text and number.
     */
    public static void throwErrors(BaseTokenReader reader, int from, String sqlState) throws SQLException
    {
        // Only the first error from index from on is thrown; later ones and any before from are
        // ignored, and with none the method returns normally. sqlState may be null, as statements
        // pass it.
        for (int i = from; i < reader.getTokens().size(); i++)
        {
            Base token = reader.getTokens().get(i);
            if (token instanceof ErrorToken)
            {
                Empty error = ((ErrorToken) token).value;
                throw new SQLException(error.message, sqlState, error.number);
            }
        }
    }

    /**
     * Sends a message as packets of at most PACKET_SIZE bytes; the last has status bit 0x1 set.
     */
    void send(int type, byte[] payload) throws IOException
    {
        int at = 0;
        try
        {
            // The do-while sends one packet even for an empty payload: an 8-byte header with
            // status 1 and nothing after it.
            do
            {
                // Each packet carries at most 4088 bytes of payload after its 8-byte header; a
                // 10000-byte payload goes as 4088, 4088 and 1824, and only the last is marked 1.
                int chunk = Math.min(PACKET_SIZE - 8, payload.length - at);
                boolean last = at + chunk == payload.length;
                int length = chunk + 8;
                // The header is type, status, a two-byte length with the high byte first, two zero
                // bytes, the low byte of the packet id and a zero.
                out.write(new byte[] { (byte) type, (byte) (last ? 1 : 0), (byte) (length >> 8), (byte) length, 0, 0, (byte) ++packetId, 0 });
                out.write(payload, at, chunk);
                at += chunk;
            }
            while (at < payload.length);
            out.flush();
        }
        catch (IOException e)
        {
            throw broken(e);
        }
    }

    /** A session that can no longer reach the server is closed, so that no pool takes it back. */
    private IOException broken(IOException e) throws IOException
    {
        // Closing here makes isClosed true for every later caller; the exception is returned so
        // that the caller throws it.
        socket.close();
        return e;
    }

    @Override
    public Packet nextPacket() throws IOException
    {
        byte[] header = new byte[8];
        try
        {
            in.readFully(header);
            // The length in the header counts the header too.
            int length = ByteCodec.getShort(header, 2);
            // A length under 8 is raised to 8, so the packet is just its header and no negative
            // read is asked for.
            byte[] data = new byte[Math.max(length, 8)];
            System.arraycopy(header, 0, data, 0, 8);
            in.readFully(data, 8, data.length - 8);
            return new Packet(data);
        }
        catch (IOException e)
        {
            throw broken(e);
        }
    }

    @Override
    public ReaderSettings getSettings()
    {
        // One settings object lives for the whole session and is handed to every reader made on
        // it.
        return settings;
    }

    /** Not needed: holdResponse finds what is left of a response from its packets. */
    @Override
    public void setCompleted(boolean completed)
    {
    }

    @Override
    public void setTransactionId(long transactionId)
    {
        this.transactionId = transactionId;
    }

    public void close() throws IOException
    {
        // Any reader still pulling packets through nextPacket then fails with an IOException from
        // the closed socket.
        socket.close();
    }

    public boolean isClosed()
    {
        return socket.isClosed();
    }
}
