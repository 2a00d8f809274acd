/*
 * Stand-in for the Azure Synapse server, which can't be had here. It speaks TDS 7.4 without TLS
 * (PRELOGIN, LOGIN7 with a password or an Azure AD token, SQL batch, calls of sp_executesql in an
 * RPC request or a batch, INSERT BULK with its BULK LOAD, ATTENTION) on 127.0.0.1 and hands each
 * SQL text to an embedded H2 database, one in-memory database per database name, then answers the
 * results in TDS.
 * Long text and binary columns (over 4000 characters or 8000 bytes) are sent as PLP values.
 */
package CaltaRia;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.util.ScriptReader;

/**
 * A TDS server that runs the SQL it gets on H2.
 */
public class TdsServerStub
{
    private static final int PRELOGIN = 0x12, LOGIN7 = 0x10, SQL_BATCH = 0x01, RPC = 0x03, ATTENTION = 0x06, BULK_LOAD = 0x07;
    private static final int COLMETADATA = 0x81, ROW = 0xD1, DONE = 0xFD, ERROR = 0xAA, INFO = 0xAB;
    private static final int ENVCHANGE = 0xE3, LOGINACK = 0xAD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
    private static final int DONE_MORE = 0x01, DONE_ERROR = 0x02, DONE_COUNT = 0x10, DONE_ATTN = 0x20;
    private static final int GUIDTYPE = 0x24, INTNTYPE = 0x26, DATENTYPE = 0x28, TIMENTYPE = 0x29;
    private static final int DATETIME2NTYPE = 0x2A, BITNTYPE = 0x68, DECIMALNTYPE = 0x6A, FLTNTYPE = 0x6D;
    private static final int DATETIMNTYPE = 0x6F, BIGVARBINARYTYPE = 0xA5, NVARCHARTYPE = 0xE7;
    private static final int PLP = 0xFFFF;
    private static final byte[] COLLATION = {0x09, 0x04, (byte)0xD0, 0x00, 0x34};
    private static final byte[] VERSION = {12, 0, 0x07, (byte)0xD0};
    private static final String PROGRAM = "TDS stand-in";
    private static final int FEDAUTHINFO = 0xEE, FEDAUTH_TOKEN = 0x08;
    /** What FEDAUTHINFO names: the STS of the tenant, and the server's SPN */
    private static final String STS_URL = "https://login.windows.net/", TENANT = "common", SPN = "https://database.windows.net/";
    /** EXEC sp_executesql in a batch, and each of its arguments: N'text' or NULL, with its @name or none */
    private static final Pattern EXECUTESQL = Pattern.compile("\\s*EXEC(?:UTE)?\\s+(?:sys\\.)?sp_executesql\\s(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ARGUMENT = Pattern.compile("(@\\w+)?\\s*=?\\s*(?:NULL|N?'((?:[^']|'')*)')", Pattern.CASE_INSENSITIVE);
    private static final long DAY_ONE = LocalDate.of(1, 1, 1).toEpochDay();
    private static final long DAY_1900 = LocalDate.of(1900, 1, 1).toEpochDay();

    private final ServerSocket server;
    private final String user;
    private final String password;
    private final Thread acceptor;
    private int sessions;

    private TdsServerStub(ServerSocket server, String user, String password)
    {
        this.server = server;
        this.user = user;
        this.password = password;
        this.acceptor = new Thread(this::acceptLoop, "TDS stand-in");
        this.acceptor.setDaemon(true);
    }

    /**
     * Starts a stand-in on 127.0.0.1.
     * @param port the port, 0 for any free port
     * @param user the user name that logs in
     * @param password that user's password
     */
    public static TdsServerStub start(int port, String user, String password) throws Exception
    {
        TdsServerStub stub = new TdsServerStub(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")), user, password);
        stub.acceptor.start();
        return stub;
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    public void close()
    {
        try
        {
            server.close();
        }
        catch (IOException e)
        {
            // already closed
        }
    }

    /**
     * TdsServerStub [port] [user] [password]
     */
    public static void main(String[] args) throws Exception
    {
        TdsServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 1433,
            args.length > 1 ? args[1] : "test", args.length > 2 ? args[2] : "test");
        System.out.println("TDS stand-in listening on 127.0.0.1:" + stub.getPort());
        stub.acceptor.join();
    }

    private void acceptLoop()
    {
        while (!server.isClosed())
        {
            try
            {
                Socket socket = server.accept();
                Thread thread = new Thread(new Session(socket, 50 + ++sessions), "TDS session " + sessions);
                thread.setDaemon(true);
                thread.start();
            }
            catch (IOException e)
            {
                // the server socket was closed
            }
        }
    }

    /**
     * One client connection and its H2 session.
     */
    private final class Session implements Runnable
    {
        private final Socket socket;
        private final int spid;
        private DataInputStream in;
        private Reply reply;
        private int packetSize = 4096;
        private int messageType;
        private Connection database;
        /** The table of the last INSERT BULK, which the next BULK LOAD fills */
        private String bulkTable;

        Session(Socket socket, int spid)
        {
            this.socket = socket;
            this.spid = spid;
        }

        public void run()
        {
            try
            {
                in = new DataInputStream(socket.getInputStream());
                reply = new Reply(new BufferedOutputStream(socket.getOutputStream()), spid);
                byte[] message;
                while ((message = readMessage()) != null)
                {
                    if (messageType == PRELOGIN)
                        prelogin(message);
                    else if (messageType == LOGIN7)
                    {
                        if (!login(message))
                            break;
                    }
                    else if (database == null)
                        break;
                    else if (messageType == SQL_BATCH)
                        batch(message);
                    else if (messageType == RPC)
                        rpc(message);
                    else if (messageType == BULK_LOAD)
                        bulkLoad(message);
                    else if (messageType == ATTENTION)
                    {
                        // Each request has been answered in full before the next message is read,
                        // so there is no work left to cancel: the ATTENTION is only acknowledged.
                        reply.done(DONE_ATTN, 0, 0);
                        reply.end(packetSize);
                    }
                    else
                    {
                        // Transaction manager requests (type 14), which the server handles, end
                        // here with error 50000, like every other type not listed.
                        reply.message(ERROR, 50000, 1, 16, "Packet type " + messageType + " not supported by the stand-in");
                        reply.done(DONE_ERROR, 0, 0);
                        reply.end(packetSize);
                    }
                }
            }
            catch (Exception e)
            {
                // the client went away or sent what this stand-in can't read
            }
            finally
            {
                try
                {
                    if (database != null)
                        database.close();
                    socket.close();
                }
                catch (Exception e)
                {
                    // closing anyway
                }
            }
        }

        /**
         * Reads the packets of one message, null at the end of the stream.
         */
        private byte[] readMessage() throws IOException
        {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            byte[] header = new byte[8];
            while (true)
            {
                int first = in.read();
                if (first < 0)
                    return null;
                header[0] = (byte)first;
                in.readFully(header, 1, 7);
                messageType = first;
                byte[] data = new byte[(((header[2] & 0xFF) << 8) | (header[3] & 0xFF)) - 8];
                in.readFully(data);
                message.write(data, 0, data.length);
                // Only the end-of-message bit of the status byte is read. The reset-connection bit
                // (0x08), on which the server resets the session, is ignored, so the H2 session
                // keeps its temporary tables and settings.
                if ((header[1] & 0x01) != 0)
                    return message.toByteArray();
            }
        }

        private void prelogin(byte[] request) throws IOException
        {
            byte[] fedAuth = null;
            for (int i = 0; i < request.length && (request[i] & 0xFF) != 0xFF; i += 5)
            {
                if (request[i] == 6)
                    fedAuth = new byte[] {request[((request[i + 1] & 0xFF) << 8) | (request[i + 2] & 0xFF)]};
            }
            // Encryption is answered as not supported (2) and MARS as off (0). Azure servers
            // require TLS and this one has none, so only a client that allows an unencrypted
            // connection gets through.
            byte[][] options = {
                {VERSION[0], VERSION[1], VERSION[2], VERSION[3], 0, 0},
                {2},
                {0},
                {(byte)(spid >> 24), (byte)(spid >> 16), (byte)(spid >> 8), (byte)spid},
                {0},
                fedAuth};
            int count = fedAuth == null ? 5 : 6;
            int offset = count * 5 + 1;
            for (int i = 0; i < count; i++)
            {
                reply.write(i == 5 ? 6 : i);
                reply.write(offset >> 8);
                reply.write(offset);
                reply.write(options[i].length >> 8);
                reply.write(options[i].length);
                offset += options[i].length;
            }
            reply.write(0xFF);
            for (int i = 0; i < count; i++)
                reply.write(options[i], 0, options[i].length);
            reply.end(packetSize);
        }

        private boolean login(byte[] login) throws Exception
        {
            String userName = text(login, 40);
            byte[] secret = new byte[ushort(login, 46) * 2];
            for (int i = 0; i < secret.length; i++)
            {
                int b = (login[ushort(login, 44) + i] ^ 0xA5) & 0xFF;
                secret[i] = (byte)((b << 4) | (b >> 4));
            }
            byte[] fedAuth = fedAuthFeature(login);
            byte[] token = fedAuth == null ? null : fedAuthToken(fedAuth);
            if (fedAuth != null && token == null)
                return false;
            // Only the one user and password given at start are accepted. With federated
            // authentication, any non-empty token logs in unchecked and the user name and password
            // are not looked at, where the server validates the token.
            if (fedAuth != null ? token.length == 0 : !user.equals(userName) || !password.equals(new String(secret, StandardCharsets.UTF_16LE)))
            {
                reply.message(ERROR, 18456, 1, 14, fedAuth != null ? "Login failed: no access token came." : "Login failed for user '" + userName + "'.");
                reply.done(DONE_ERROR, 0, 0);
                reply.end(packetSize);
                return false;
            }
            String name = text(login, 68);
            name = name.isEmpty() ? "master" : name;
            // Any database name is accepted: the first login to a name makes an empty H2 database,
            // which DB_CLOSE_DELAY=-1 keeps with its data until the JVM ends. The server refuses a
            // database that does not exist.
            database = DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1", "sa", "");
            defineCatalog(database);
            int requested = (login[8] & 0xFF) | (login[9] & 0xFF) << 8 | (login[10] & 0xFF) << 16 | (login[11] & 0xFF) << 24;
            String oldSize = String.valueOf(packetSize);
            String newSize = requested >= 512 && requested <= 32767 ? String.valueOf(requested) : oldSize;

            reply.write(ENVCHANGE);
            reply.short2(3 + name.length() * 2);
            reply.write(1);
            reply.bVarchar(name);
            reply.bVarchar("");
            reply.write(ENVCHANGE);
            reply.short2(8);
            reply.write(7);
            reply.write(COLLATION.length);
            reply.write(COLLATION, 0, COLLATION.length);
            reply.write(0);
            reply.write(ENVCHANGE);
            reply.short2(3 + (newSize.length() + oldSize.length()) * 2);
            reply.write(4);
            reply.bVarchar(newSize);
            reply.bVarchar(oldSize);
            reply.message(INFO, 5701, 2, 0, "Changed database context to '" + name + "'.");
            reply.write(LOGINACK);
            reply.short2(10 + PROGRAM.length() * 2);
            reply.write(1);
            reply.write(new byte[] {0x74, 0, 0, 4}, 0, 4);
            reply.bVarchar(PROGRAM);
            reply.write(VERSION, 0, VERSION.length);
            if (fedAuth != null)
            {
                // FEATUREEXTACK: FEDAUTH, with no data.
                reply.write(0xAE);
                reply.write(2);
                reply.int4(0);
                reply.write(0xFF);
            }
            reply.done(0, 0, 0);
            reply.end(packetSize);
            packetSize = Integer.parseInt(newSize);
            return true;
        }

        /**
         * The data of LOGIN7's FEDAUTH feature (id 2), if the login has a feature extension.
         */
        private byte[] fedAuthFeature(byte[] login)
        {
            if ((login[27] & 0x10) == 0)
                return null;
            for (int at = (int)number(login, ushort(login, 56), 4); at < login.length && (login[at] & 0xFF) != 0xFF; at += 5 + (int)number(login, at + 1, 4))
            {
                if (login[at] == 2)
                    return Arrays.copyOfRange(login, at + 5, at + 5 + (int)number(login, at + 1, 4));
            }
            return null;
        }

        /**
         * The access token of a federated login: in the FEDAUTH feature for a security token
         * (library 1), else asked for with FEDAUTHINFO (STS URL and SPN) and read from the FEDAUTH
         * token message (type 8) that follows. Null if the client went away.
         */
        private byte[] fedAuthToken(byte[] fedAuth) throws IOException
        {
            if ((fedAuth[0] & 0xFF) >> 1 == 1)
                return Arrays.copyOfRange(fedAuth, 5, 5 + (int)number(fedAuth, 1, 4));
            // The STS URL always names the common tenant, where the server's names the tenant of
            // its directory.
            byte[] sts = (STS_URL + TENANT).getBytes(StandardCharsets.UTF_16LE);
            byte[] spn = SPN.getBytes(StandardCharsets.UTF_16LE);
            reply.write(FEDAUTHINFO);
            reply.int4(22 + sts.length + spn.length);
            reply.int4(2);
            reply.write(1);
            reply.int4(sts.length);
            reply.int4(22);
            reply.write(2);
            reply.int4(spn.length);
            reply.int4(22 + sts.length);
            reply.write(sts, 0, sts.length);
            reply.write(spn, 0, spn.length);
            reply.end(packetSize);
            byte[] message = readMessage();
            if (message == null || messageType != FEDAUTH_TOKEN)
                return null;
            return Arrays.copyOfRange(message, 8, 8 + (int)number(message, 4, 4));
        }

        /**
         * Runs each statement of a batch on H2 and answers its result or update count.
         */
        private void batch(byte[] message) throws Exception
        {
            // The ALL_HEADERS and its transaction descriptor are skipped, and BEGIN TRANSACTION or
            // COMMIT reach H2 as plain SQL, so no transaction ENVCHANGE comes back as it does from
            // the server.
            int headers = (message[0] & 0xFF) | (message[1] & 0xFF) << 8 | (message[2] & 0xFF) << 16 | (message[3] & 0xFF) << 24;
            // ScriptReader splits the text at semicolons, as in H2 scripts. T-SQL needs none
            // between statements, so 'SELECT 1 SELECT 2' with no semicolon goes to H2 as one
            // statement.
            ScriptReader script = new ScriptReader(new StringReader(
                new String(message, headers, message.length - headers, StandardCharsets.UTF_16LE)));
            Statement statement = database.createStatement();
            String sql = nextStatement(script);
            // Only the first statement of a batch is checked for INSERT BULK. The table is the
            // text up to the first parenthesis; the column list and WITH options after it are not
            // read, since BULK LOAD brings its own column metadata.
            if (sql != null && sql.trim().toUpperCase().startsWith("INSERT BULK "))
            {
                bulkTable = sql.trim().substring(12, sql.indexOf('(')).trim();
                reply.done(0, 0, 0);
                sql = null;
            }
            if (sql == null)
                reply.done(0, 0, 0);
            // As on the server, a failing statement ends with an error and the next one runs.
            while (sql != null)
            {
                String next = nextStatement(script);
                int more = next == null ? 0 : DONE_MORE;
                try
                {
                    Matcher call = EXECUTESQL.matcher(sql);
                    ResultSet result = call.matches() ? null : catalogProcedure(sql);
                    if (call.matches())
                    {
                        // Its arguments are bound as the values of an RPC call are.
                        List<String> names = new ArrayList<String>();
                        List<Object> values = new ArrayList<Object>();
                        Matcher argument = ARGUMENT.matcher(call.group(1));
                        while (argument.find())
                        {
                            names.add(argument.group(1) == null ? "" : argument.group(1).toLowerCase());
                            values.add(argument.group(2) == null ? null : argument.group(2).replace("''", "'"));
                        }
                        executesql(names, values);
                        reply.done(DONEPROC, more, 0, 0);
                    }
                    else if (result != null || statement.execute(catalogViews(sql)))
                    {
                        result = result != null ? result : statement.getResultSet();
                        reply.done(more | DONE_COUNT, 0xC1, sendResult(result));
                        result.close();
                    }
                    else
                        reply.done(more | DONE_COUNT, 0, statement.getUpdateCount());
                }
                catch (SQLException e)
                {
                    // The number is H2's error code, not the server's: a missing table, for
                    // instance, does not come as 208.
                    reply.message(ERROR, e.getErrorCode(), 1, 16, e.getMessage());
                    reply.done(more | DONE_ERROR, 0, 0);
                }
                sql = next;
            }
            statement.close();
            reply.end(packetSize);
        }

        /**
         * Runs each sp_executesql call of an RPC request on H2: the @names of its statement become
         * ? markers bound by name. Each call ends with DONEPROC; calls are separated by 0xFF.
         */
        private void rpc(byte[] message) throws Exception
        {
            int at = (message[0] & 0xFF) | (message[1] & 0xFF) << 8;
            while (at < message.length)
            {
                // Only a call by ProcID 10, sp_executesql, runs; a procedure called by name or by
                // any other id gets an error, where the server runs it.
                boolean executesql = ushort(message, at) == 0xFFFF && ushort(message, at + 2) == 10;
                at += 6;
                List<String> names = new ArrayList<String>();
                List<Object> values = new ArrayList<Object>();
                while (executesql && at < message.length && (message[at] & 0xFF) != 0xFF)
                {
                    names.add(new String(message, at + 1, message[at] * 2, StandardCharsets.UTF_16LE).toLowerCase());
                    // The skip of 2 + length*2 also passes the name's length byte and its status
                    // byte, so an output parameter is bound as input and its value never comes
                    // back.
                    at += 2 + message[at] * 2;
                    Object[] value = new Object[1];
                    at = readValue(message, at, value);
                    values.add(value[0]);
                }
                int status = 0;
                try
                {
                    if (!executesql)
                        throw new SQLException("The stand-in only runs sp_executesql.");
                    executesql(names, values);
                }
                catch (SQLException e)
                {
                    reply.message(ERROR, e.getErrorCode(), 1, 16, e.getMessage());
                    status = DONE_ERROR;
                }
                // No RETURNSTATUS or RETURNVALUE token comes before DONEPROC, where the server
                // sends the procedure's return status.
                reply.done(DONEPROC, status | (at < message.length ? DONE_MORE : 0), 0, 0);
                at++;
            }
            reply.end(packetSize);
        }

        /**
         * Runs one call of sp_executesql on H2: the @names of its statement, the first value, become
         * ? markers bound by name to the values. The result or update count ends with DONEINPROC.
         */
        private void executesql(List<String> names, List<Object> values) throws Exception
        {
            List<String> order = new ArrayList<String>();
            try (PreparedStatement statement = database.prepareStatement(catalogViews(markers((String)values.get(0), order))))
            {
                // The second value, the parameters' declarations, is never read. Each value is
                // bound by its @name with the Java type it came as and H2 converts it, where the
                // server converts it to the declared type.
                for (int i = 0; i < order.size(); i++)
                    statement.setObject(i + 1, values.get(names.indexOf(order.get(i))));
                if (statement.execute())
                {
                    ResultSet result = statement.getResultSet();
                    reply.done(DONEINPROC, DONE_MORE | DONE_COUNT, 0xC1, sendResult(result));
                    result.close();
                }
                else
                    reply.done(DONEINPROC, DONE_MORE | DONE_COUNT, 0, statement.getUpdateCount());
            }
        }

        /**
         * Inserts the rows of a BULK LOAD into the table of the INSERT BULK before it. The
         * columns must be nvarchar(max): their text goes to H2, which converts it.
         */
        private void bulkLoad(byte[] m) throws Exception
        {
            int count = ushort(m, 1);
            StringBuilder names = new StringBuilder();
            StringBuilder markers = new StringBuilder();
            int at = 3;
            for (int i = 0; i < count; i++)
            {
                // The 14 bytes skipped are user type, flags, type, maximum length and collation as
                // an nvarchar(max) column has them. Columns of any other type, which the server
                // takes, put the offsets out of step.
                at += 14;
                names.append(i > 0 ? ", " : "").append(new String(m, at + 1, m[at] * 2, StandardCharsets.UTF_16LE));
                markers.append(i > 0 ? ", ?" : "?");
                at += 1 + m[at] * 2;
            }
            long rows = 0;
            try (PreparedStatement statement = database.prepareStatement("INSERT INTO " + bulkTable + " (" + names + ") VALUES (" + markers + ")"))
            {
                while ((m[at] & 0xFF) == ROW)
                {
                    at++;
                    for (int i = 1; i <= count; i++)
                    {
                        Object[] value = new Object[1];
                        at = readPlp(m, at, NVARCHARTYPE, value);
                        statement.setObject(i, value[0]);
                    }
                    statement.addBatch();
                    rows++;
                }
                statement.executeBatch();
                reply.done(DONE_COUNT, 0, rows);
            }
            catch (SQLException e)
            {
                reply.message(ERROR, e.getErrorCode(), 1, 16, e.getMessage());
                reply.done(DONE_ERROR, 0, 0);
            }
            reply.end(packetSize);
        }

        /**
         * The statement with each @name outside quotes as ?, the names in order.
         */
        private String markers(String sql, List<String> order)
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < sql.length(); i++)
            {
                char c = sql.charAt(i);
                int end = i;
                if (c == '\'' || c == '"')
                    end = Math.max(sql.indexOf(c, i + 1), i);
                else if (c == '@')
                {
                    while (end + 1 < sql.length() && (Character.isLetterOrDigit(sql.charAt(end + 1)) || sql.charAt(end + 1) == '_'))
                        end++;
                    order.add(sql.substring(i, end + 1).toLowerCase());
                    sb.append('?');
                    i = end;
                    continue;
                }
                sb.append(sql, i, end + 1);
                i = end;
            }
            return sb.toString();
        }

        /**
         * Reads a parameter's TYPE_INFO and value (MS-TDS 2.2.5.4), and returns where it ends.
         */
        private int readValue(byte[] m, int at, Object[] value)
        {
            int type = m[at++] & 0xFF;
            int length;
            switch (type)
            {
            case INTNTYPE:
            case BITNTYPE:
            case FLTNTYPE:
                length = m[++at] & 0xFF;
                long bits = number(m, ++at, length);
                value[0] = length == 0 ? null : type == FLTNTYPE ? (Object)Double.longBitsToDouble(bits)
                    : type == BITNTYPE ? (Object)(bits != 0) : length == 8 ? (Object)bits : (Object)(int)bits;
                return at + length;
            case DECIMALNTYPE:
                int scale = m[at + 2];
                length = m[at + 3] & 0xFF;
                at += 4;
                byte[] magnitude = new byte[Math.max(length - 1, 0)];
                for (int b = 0; b < magnitude.length; b++)
                    magnitude[b] = m[at + length - 1 - b];
                value[0] = length == 0 ? null : new BigDecimal(new BigInteger(m[at] == 0 ? -1 : 1, magnitude), scale);
                return at + length;
            case DATENTYPE:
                length = m[at] & 0xFF;
                value[0] = length == 0 ? null : LocalDate.ofEpochDay(number(m, at + 1, 3) + DAY_ONE);
                return at + 1 + length;
            case TIMENTYPE:
            case DATETIME2NTYPE:
                length = m[at + 1] & 0xFF;
                LocalTime time = LocalTime.ofNanoOfDay(number(m, at + 2, 5) * 100);
                value[0] = length == 0 ? null : type == TIMENTYPE ? (Object)time
                    : (Object)LocalDateTime.of(LocalDate.ofEpochDay(number(m, at + 7, 3) + DAY_ONE), time);
                return at + 2 + length;
            // Only the types with a case above, and nvarchar and varbinary here, are read as sent.
            // A parameter of another type the server takes, such as uniqueidentifier or
            // datetimeoffset, is read with this layout as well.
            default:
                // NVARCHAR (with its collation) or BIGVARBINARY, short or PLP.
                int maxLength = ushort(m, at);
                at += type == NVARCHARTYPE ? 7 : 2;
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                boolean isNull;
                if (maxLength != PLP)
                {
                    isNull = ushort(m, at) == 0xFFFF;
                    data.write(m, at + 2, isNull ? 0 : ushort(m, at));
                    at += 2 + data.size();
                }
                else
                    return readPlp(m, at, type, value);
                value[0] = isNull ? null : type == NVARCHARTYPE ? (Object)new String(data.toByteArray(), StandardCharsets.UTF_16LE) : data.toByteArray();
                return at;
            }
        }

        /**
         * Reads a PLP value, text for NVARCHAR, and returns where it ends.
         */
        private int readPlp(byte[] m, int at, int type, Object[] value)
        {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            boolean isNull = number(m, at, 8) == -1;
            at += 8;
            for (int chunk = isNull ? 0 : (int)number(m, at, 4); chunk > 0; chunk = (int)number(m, at, 4))
            {
                data.write(m, at + 4, chunk);
                at += 4 + chunk;
            }
            value[0] = isNull ? null : type == NVARCHARTYPE ? (Object)new String(data.toByteArray(), StandardCharsets.UTF_16LE) : data.toByteArray();
            return at + (isNull ? 0 : 4);
        }

        // ---- The catalog: the views and procedures of SQL Server's catalog that the driver's
        // ---- metadata SQL reads, over H2's own INFORMATION_SCHEMA.

        /**
         * Runs EXEC [db].sys.sp_tables, sp_columns, sp_pkeys, sp_fkeys or sp_statistics with its
         * @name = value arguments as a query of H2's catalog; null for any other statement.
         */
        private ResultSet catalogProcedure(String sql) throws SQLException
        {
            // Only the five procedures in PROCEDURES are known. Any other system procedure fails
            // with 2812, as on the server when a procedure does not exist, even one the server
            // has.
            Matcher call = Pattern.compile("\\s*EXEC(?:UTE)?\\s+(?:\\[[^\\]]*\\]\\.)?sys\\.(sp_\\w+)(.*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(sql);
            if (!call.matches())
                return null;
            String query = PROCEDURES.get(call.group(1).toLowerCase());
            if (query == null)
                throw new SQLException("Could not find stored procedure '" + call.group(1) + "'.", "42000", 2812);
            Map<String, String> arguments = new HashMap<String, String>();
            // Only arguments written as @name = 'text' or NULL are read. A positional argument,
            // which the server takes in order, or one written N'text', is dropped and filters
            // nothing.
            Matcher argument = Pattern.compile("@(\\w+)\\s*=\\s*(?:NULL|'((?:[^']|'')*)')", Pattern.CASE_INSENSITIVE).matcher(call.group(2));
            while (argument.find())
                arguments.put("@" + argument.group(1).toLowerCase(), argument.group(2) == null ? null : argument.group(2).replace("''", "'"));
            List<String> order = new ArrayList<String>();
            PreparedStatement statement = database.prepareStatement(markers(query, order));
            for (int i = 0; i < order.size(); i++)
                statement.setString(i + 1, arguments.get(order.get(i)));
            statement.closeOnCompletion();
            return statement.executeQuery();
        }

        /**
         * Points the catalog views H2 does not hold, or holds without the columns SQL Server
         * gives, at those of the sys schema.
         */
        private String catalogViews(String sql)
        {
            return sql.replaceAll("(?i)\\bmaster\\.sys\\.", "sys.").replaceAll("(?i)\\bINFORMATION_SCHEMA\\.(ROUTINES|PARAMETERS)\\b", "sys.$1");
        }
        private String nextStatement(ScriptReader script)
        {
            String sql = script.readStatement();
            while (sql != null && sql.trim().isEmpty())
                sql = script.readStatement();
            return sql;
        }

        /**
         * Sends COLMETADATA and one ROW token a row, and returns the row count.
         */
        private long sendResult(ResultSet result) throws Exception
        {
            ResultSetMetaData meta = result.getMetaData();
            int[][] columns = new int[meta.getColumnCount()][];
            reply.write(COLMETADATA);
            reply.short2(columns.length);
            for (int i = 0; i < columns.length; i++)
            {
                int[] column = columns[i] = describe(meta, i + 1);
                reply.int4(0);
                reply.short2((meta.isNullable(i + 1) == ResultSetMetaData.columnNoNulls ? 0 : 1) | 0x08);
                reply.write(column[0]);
                if (column[0] == NVARCHARTYPE || column[0] == BIGVARBINARYTYPE)
                    reply.short2(column[1]);
                else if (column[0] == TIMENTYPE || column[0] == DATETIME2NTYPE)
                    reply.write(column[3]);
                else if (column[0] != DATENTYPE)
                    reply.write(column[1]);
                if (column[0] == DECIMALNTYPE)
                {
                    reply.write(column[2]);
                    reply.write(column[3]);
                }
                if (column[0] == NVARCHARTYPE)
                    reply.write(COLLATION, 0, COLLATION.length);
                reply.bVarchar(meta.getColumnLabel(i + 1));
            }
            long rows = 0;
            while (result.next())
            {
                reply.write(ROW);
                for (int i = 0; i < columns.length; i++)
                    sendValue(result, i + 1, columns[i]);
                rows++;
                reply.flush(packetSize, false);
            }
            return rows;
        }

        /**
         * The TDS type of a column: type, length, precision, scale.
         */
        private int[] describe(ResultSetMetaData meta, int i) throws SQLException
        {
            int precision = meta.getPrecision(i);
            switch (meta.getColumnType(i))
            {
            case Types.TINYINT:
                return new int[] {INTNTYPE, 1, 0, 0};
            case Types.SMALLINT:
                return new int[] {INTNTYPE, 2, 0, 0};
            case Types.INTEGER:
                return new int[] {INTNTYPE, 4, 0, 0};
            case Types.BIGINT:
                return new int[] {INTNTYPE, 8, 0, 0};
            case Types.BIT:
            case Types.BOOLEAN:
                return new int[] {BITNTYPE, 1, 0, 0};
            case Types.REAL:
                return new int[] {FLTNTYPE, 4, 0, 0};
            case Types.FLOAT:
            case Types.DOUBLE:
                return new int[] {FLTNTYPE, 8, 0, 0};
            case Types.DECIMAL:
            case Types.NUMERIC:
                precision = precision < 1 || precision > 38 ? 38 : precision;
                return new int[] {DECIMALNTYPE, 17, precision, Math.max(0, Math.min(meta.getScale(i), precision))};
            case Types.DATE:
                return new int[] {DATENTYPE, 3, 0, 0};
            case Types.TIME:
                return new int[] {TIMENTYPE, 5, 0, 7};
            case Types.TIMESTAMP:
                if ("DATETIME".equalsIgnoreCase(meta.getColumnTypeName(i)))
                    return new int[] {DATETIMNTYPE, 8, 0, 0};
                return new int[] {DATETIME2NTYPE, 8, 0, 7};
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                if ("UUID".equalsIgnoreCase(meta.getColumnTypeName(i)))
                    return new int[] {GUIDTYPE, 16, 0, 0};
                return new int[] {BIGVARBINARYTYPE, precision > 0 && precision <= 8000 ? 8000 : PLP, 0, 0};
            default:
                // Character columns of every kind go out as nvarchar, declared with 8000 bytes
                // when they hold up to 4000 characters. A type without a case, such as TIMESTAMP
                // WITH TIME ZONE, goes out as its text. The server sends each column's own type
                // and length.
                return new int[] {NVARCHARTYPE, precision > 0 && precision <= 4000 ? 8000 : PLP, 0, 0};
            }
        }

        private void sendValue(ResultSet result, int i, int[] column) throws Exception
        {
            switch (column[0])
            {
            case INTNTYPE:
            case BITNTYPE:
                long number = result.getLong(i);
                if (result.wasNull())
                    reply.write(0);
                else
                {
                    reply.write(column[1]);
                    reply.number(number, column[1]);
                }
                break;
            case FLTNTYPE:
                double real = result.getDouble(i);
                if (result.wasNull())
                    reply.write(0);
                else
                {
                    reply.write(column[1]);
                    reply.number(column[1] == 4 ? Float.floatToIntBits((float)real) : Double.doubleToLongBits(real), column[1]);
                }
                break;
            case DECIMALNTYPE:
                BigDecimal decimal = result.getBigDecimal(i);
                if (decimal == null)
                    reply.write(0);
                else
                {
                    BigInteger unscaled = decimal.setScale(column[3], RoundingMode.HALF_UP).unscaledValue();
                    int length = column[2] <= 9 ? 4 : column[2] <= 19 ? 8 : column[2] <= 28 ? 12 : 16;
                    byte[] magnitude = unscaled.abs().toByteArray();
                    reply.write(length + 1);
                    reply.write(unscaled.signum() < 0 ? 0 : 1);
                    for (int b = 0; b < length; b++)
                        reply.write(b < magnitude.length ? magnitude[magnitude.length - 1 - b] : 0);
                }
                break;
            case DATENTYPE:
                LocalDate date = result.getObject(i, LocalDate.class);
                if (date == null)
                    reply.write(0);
                else
                {
                    reply.write(3);
                    reply.number(date.toEpochDay() - DAY_ONE, 3);
                }
                break;
            case TIMENTYPE:
                LocalTime time = result.getObject(i, LocalTime.class);
                if (time == null)
                    reply.write(0);
                else
                {
                    reply.write(5);
                    reply.number(time.toNanoOfDay() / 100, 5);
                }
                break;
            case DATETIME2NTYPE:
            case DATETIMNTYPE:
                LocalDateTime stamp = result.getObject(i, LocalDateTime.class);
                if (stamp == null)
                    reply.write(0);
                else if (column[0] == DATETIME2NTYPE)
                {
                    reply.write(8);
                    reply.number(stamp.toLocalTime().toNanoOfDay() / 100, 5);
                    reply.number(stamp.toLocalDate().toEpochDay() - DAY_ONE, 3);
                }
                else
                {
                    reply.write(8);
                    reply.int4((int)(stamp.toLocalDate().toEpochDay() - DAY_1900));
                    reply.int4((int)((stamp.toLocalTime().toNanoOfDay() * 3 + 5000000) / 10000000));
                }
                break;
            case GUIDTYPE:
                UUID uuid = result.getObject(i, UUID.class);
                if (uuid == null)
                    reply.write(0);
                else
                {
                    long high = uuid.getMostSignificantBits();
                    reply.write(16);
                    reply.int4((int)(high >>> 32));
                    reply.short2((int)(high >>> 16));
                    reply.short2((int)high);
                    for (int shift = 56; shift >= 0; shift -= 8)
                        reply.write((int)(uuid.getLeastSignificantBits() >>> shift));
                }
                break;
            case BIGVARBINARYTYPE:
                reply.bytes(result.getBytes(i), column[1]);
                break;
            default:
                String text = result.getString(i);
                reply.bytes(text == null ? null : text.getBytes(StandardCharsets.UTF_16LE), column[1]);
            }
        }
    }

    /**
     * Gathers the tokens of a reply and sends them in packets of the negotiated size.
     */
    private static final class Reply extends ByteArrayOutputStream
    {
        private final OutputStream out;
        private final int spid;
        private int packetId;

        Reply(OutputStream out, int spid)
        {
            this.out = out;
            this.spid = spid;
        }

        void short2(int value)
        {
            write(value);
            write(value >> 8);
        }

        void int4(int value)
        {
            short2(value);
            short2(value >> 16);
        }

        void number(long value, int length)
        {
            for (int i = 0; i < length; i++)
                write((int)(value >>> (8 * i)));
        }

        void bVarchar(String value)
        {
            String text = value.length() > 255 ? value.substring(0, 255) : value;
            write(text.length());
            write(text.getBytes(StandardCharsets.UTF_16LE), 0, text.length() * 2);
        }

        /**
         * A variable-length value: 2-byte length up to 8000 bytes, or PLP in one chunk.
         */
        void bytes(byte[] value, int maxLength)
        {
            if (maxLength != PLP)
            {
                short2(value == null ? 0xFFFF : Math.min(value.length, maxLength));
                if (value != null)
                    write(value, 0, Math.min(value.length, maxLength));
            }
            else if (value == null)
                number(-1, 8);
            else
            {
                number(value.length, 8);
                if (value.length > 0)
                {
                    int4(value.length);
                    write(value, 0, value.length);
                }
                int4(0);
            }
        }

        void message(int token, int number, int state, int severity, String message)
        {
            String text = message.length() > 4000 ? message.substring(0, 4000) : message;
            write(token);
            short2(14 + text.length() * 2);
            int4(number);
            write(state);
            write(severity);
            short2(text.length());
            write(text.getBytes(StandardCharsets.UTF_16LE), 0, text.length() * 2);
            // The server and procedure names are always empty and the line number is always 1,
            // where the server gives its name, the procedure and the line.
            write(0);
            write(0);
            int4(1);
        }

        void done(int status, int command, long rows)
        {
            done(DONE, status, command, rows);
        }

        void done(int token, int status, int command, long rows)
        {
            write(token);
            short2(status);
            short2(command);
            number(rows, 8);
        }

        /**
         * Sends the full packets gathered so far, and all the rest as the last packet if asked.
         */
        void flush(int packetSize, boolean last) throws IOException
        {
            int room = packetSize - 8;
            int start = 0;
            for (; count - start > room || (last && start < count); start += Math.min(room, count - start))
            {
                int length = Math.min(room, count - start);
                boolean end = last && start + length == count;
                byte[] header = {4, (byte)(end ? 1 : 0), (byte)((length + 8) >> 8), (byte)(length + 8),
                    (byte)(spid >> 8), (byte)spid, (byte)++packetId, 0};
                out.write(header);
                out.write(buf, start, length);
            }
            System.arraycopy(buf, start, buf, 0, count - start);
            count -= start;
            if (last)
                out.flush();
        }

        void end(int packetSize) throws IOException
        {
            flush(packetSize, true);
            packetId = 0;
        }
    }

    // ---- The catalog (continued)

    /** SQL Server's type names for H2's */
    private static final String TYPE_NAME = "CASE DATA_TYPE WHEN 'INTEGER' THEN 'int' WHEN 'CHARACTER VARYING' THEN 'varchar' "
        + "WHEN 'CHARACTER' THEN 'char' WHEN 'BOOLEAN' THEN 'bit' WHEN 'DOUBLE PRECISION' THEN 'float' WHEN 'TIMESTAMP' THEN 'datetime2' "
        + "WHEN 'TIMESTAMP WITH TIME ZONE' THEN 'datetimeoffset' WHEN 'BINARY VARYING' THEN 'varbinary' WHEN 'UUID' THEN 'uniqueidentifier' "
        + "WHEN 'CHARACTER LARGE OBJECT' THEN 'text' WHEN 'BINARY LARGE OBJECT' THEN 'image' ELSE LOWER(DATA_TYPE) END";

    /** A filter on a name: any name for a NULL argument, else the name (or LIKE pattern) ignoring case */
    private static String name(String column, String argument, String compare)
    {
        return " AND (CAST(" + argument + " AS VARCHAR) IS NULL OR UPPER(" + column + ") " + compare + " UPPER(" + argument + "))";
    }

    /** The system procedures, as queries of H2's catalog with their arguments as @names */
    private static final Map<String, String> PROCEDURES = new HashMap<String, String>();
    static
    {
        PROCEDURES.put("sp_tables", "SELECT * FROM (SELECT TABLE_CATALOG AS TABLE_QUALIFIER, TABLE_SCHEMA AS TABLE_OWNER, TABLE_NAME, "
            + "CASE WHEN TABLE_SCHEMA IN ('INFORMATION_SCHEMA', 'SYS') THEN 'SYSTEM TABLE' WHEN TABLE_TYPE = 'BASE TABLE' THEN 'TABLE' ELSE TABLE_TYPE END AS TABLE_TYPE, "
            + "CAST(NULL AS VARCHAR(254)) AS REMARKS FROM INFORMATION_SCHEMA.TABLES) t WHERE 1 = 1"
            + name("TABLE_NAME", "@table_name", "LIKE") + name("TABLE_OWNER", "@table_owner", "LIKE") + name("TABLE_QUALIFIER", "@table_qualifier", "=")
            + " AND (CAST(@table_type AS VARCHAR) IS NULL OR POSITION(CHAR(39) || TABLE_TYPE || CHAR(39) IN @table_type) > 0)"
            + " ORDER BY TABLE_TYPE, TABLE_QUALIFIER, TABLE_OWNER, TABLE_NAME");
        PROCEDURES.put("sp_columns", "SELECT TABLE_CATALOG AS TABLE_QUALIFIER, TABLE_SCHEMA AS TABLE_OWNER, TABLE_NAME, COLUMN_NAME, "
            + TYPE_NAME + " || CASE WHEN IS_IDENTITY = 'YES' THEN ' identity' ELSE '' END AS TYPE_NAME, "
            + "CAST(COALESCE(CHARACTER_MAXIMUM_LENGTH, CASE WHEN NUMERIC_PRECISION_RADIX = 10 THEN NUMERIC_PRECISION END) AS INT) AS PRECISION, "
            + "CAST(CHARACTER_OCTET_LENGTH AS INT) AS LENGTH, CAST(NUMERIC_SCALE AS INT) AS SCALE, CASE IS_NULLABLE WHEN 'YES' THEN 1 ELSE 0 END AS NULLABLE, "
            + "CAST(NULL AS VARCHAR(254)) AS REMARKS, COLUMN_DEFAULT AS COLUMN_DEF, CAST(ORDINAL_POSITION AS INT) AS ORDINAL_POSITION, IS_NULLABLE "
            + "FROM INFORMATION_SCHEMA.COLUMNS WHERE 1 = 1"
            + name("TABLE_NAME", "@table_name", "LIKE") + name("TABLE_SCHEMA", "@table_owner", "LIKE") + name("TABLE_CATALOG", "@table_qualifier", "=")
            + name("COLUMN_NAME", "@column_name", "LIKE") + " ORDER BY TABLE_QUALIFIER, TABLE_OWNER, TABLE_NAME, ORDINAL_POSITION");
        PROCEDURES.put("sp_pkeys", "SELECT k.TABLE_CATALOG AS TABLE_QUALIFIER, k.TABLE_SCHEMA AS TABLE_OWNER, k.TABLE_NAME, k.COLUMN_NAME, "
            + "CAST(k.ORDINAL_POSITION AS SMALLINT) AS KEY_SEQ, c.CONSTRAINT_NAME AS PK_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS c "
            + "JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k ON k.CONSTRAINT_SCHEMA = c.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = c.CONSTRAINT_NAME "
            + "WHERE c.CONSTRAINT_TYPE = 'PRIMARY KEY' AND UPPER(k.TABLE_NAME) = UPPER(@table_name)"
            + name("k.TABLE_SCHEMA", "@table_owner", "=") + name("k.TABLE_CATALOG", "@table_qualifier", "=") + " ORDER BY 1, 2, 3, 5");
        PROCEDURES.put("sp_fkeys", "SELECT pk.TABLE_CATALOG AS PKTABLE_QUALIFIER, pk.TABLE_SCHEMA AS PKTABLE_OWNER, pk.TABLE_NAME AS PKTABLE_NAME, "
            + "pk.COLUMN_NAME AS PKCOLUMN_NAME, fk.TABLE_CATALOG AS FKTABLE_QUALIFIER, fk.TABLE_SCHEMA AS FKTABLE_OWNER, fk.TABLE_NAME AS FKTABLE_NAME, "
            + "fk.COLUMN_NAME AS FKCOLUMN_NAME, CAST(fk.ORDINAL_POSITION AS SMALLINT) AS KEY_SEQ, CASE rc.UPDATE_RULE WHEN 'CASCADE' THEN 0 ELSE 1 END AS UPDATE_RULE, "
            + "CASE rc.DELETE_RULE WHEN 'CASCADE' THEN 0 ELSE 1 END AS DELETE_RULE, rc.CONSTRAINT_NAME AS FK_NAME, rc.UNIQUE_CONSTRAINT_NAME AS PK_NAME, "
            + "CAST(7 AS SMALLINT) AS DEFERRABILITY FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS rc "
            + "JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE fk ON fk.CONSTRAINT_SCHEMA = rc.CONSTRAINT_SCHEMA AND fk.CONSTRAINT_NAME = rc.CONSTRAINT_NAME "
            + "JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE pk ON pk.CONSTRAINT_SCHEMA = rc.UNIQUE_CONSTRAINT_SCHEMA AND pk.CONSTRAINT_NAME = rc.UNIQUE_CONSTRAINT_NAME "
            + "AND pk.ORDINAL_POSITION = fk.POSITION_IN_UNIQUE_CONSTRAINT WHERE 1 = 1"
            + name("pk.TABLE_NAME", "@pktable_name", "=") + name("pk.TABLE_SCHEMA", "@pktable_owner", "=") + name("pk.TABLE_CATALOG", "@pktable_qualifier", "=")
            + name("fk.TABLE_NAME", "@fktable_name", "=") + name("fk.TABLE_SCHEMA", "@fktable_owner", "=") + name("fk.TABLE_CATALOG", "@fktable_qualifier", "=")
            + " ORDER BY FKTABLE_QUALIFIER, FKTABLE_OWNER, FKTABLE_NAME, KEY_SEQ");
        PROCEDURES.put("sp_statistics", "SELECT i.TABLE_CATALOG AS TABLE_QUALIFIER, i.TABLE_SCHEMA AS TABLE_OWNER, i.TABLE_NAME, "
            + "CAST(CASE WHEN c.IS_UNIQUE THEN 0 ELSE 1 END AS SMALLINT) AS NON_UNIQUE, i.TABLE_NAME AS INDEX_QUALIFIER, i.INDEX_NAME, "
            + "CAST(CASE i.INDEX_TYPE_NAME WHEN 'PRIMARY KEY' THEN 1 ELSE 3 END AS SMALLINT) AS TYPE, CAST(c.ORDINAL_POSITION AS SMALLINT) AS SEQ_IN_INDEX, "
            + "c.COLUMN_NAME, CASE c.ORDERING_SPECIFICATION WHEN 'DESC' THEN 'D' ELSE 'A' END AS COLLATION, CAST(NULL AS INT) AS CARDINALITY, "
            + "CAST(NULL AS INT) AS PAGES, CAST(NULL AS VARCHAR(128)) AS FILTER_CONDITION FROM INFORMATION_SCHEMA.INDEXES i "
            + "JOIN INFORMATION_SCHEMA.INDEX_COLUMNS c ON c.INDEX_SCHEMA = i.INDEX_SCHEMA AND c.INDEX_NAME = i.INDEX_NAME "
            + "WHERE UPPER(i.TABLE_NAME) = UPPER(@table_name)" + name("i.TABLE_SCHEMA", "@table_owner", "=") + name("i.TABLE_CATALOG", "@table_qualifier", "=")
            + " ORDER BY NON_UNIQUE, TYPE, INDEX_NAME, SEQ_IN_INDEX");
    }

    /**
     * Defines in a database the sys views the metadata SQL reads (databases, objects,
     * all_columns, extended_properties with the comments of tables and columns as
     * MS_Description, and ROUTINES and PARAMETERS with the columns H2's lack), and the functions
     * OBJECT_ID, COLUMNPROPERTY, SCHEMA_NAME and QUOTENAME. An object's id is its schema and name.
     */
    private static void defineCatalog(Connection database) throws SQLException
    {
        try (Statement statement = database.createStatement())
        {
            // value names a column of extended_properties, as on the server.
            statement.execute("SET NON_KEYWORDS VALUE");
            statement.execute("CREATE SCHEMA IF NOT EXISTS sys");
            // Every database has database_id 1 and a NULL create_date, unlike on the server.
            statement.execute("CREATE OR REPLACE VIEW sys.databases AS SELECT CATALOG_NAME AS name, 1 AS database_id, CAST(NULL AS TIMESTAMP) AS create_date "
                + "FROM INFORMATION_SCHEMA.INFORMATION_SCHEMA_CATALOG_NAME");
            // Only tables and views are objects here. object_id is the text schema.name, not an
            // int as on the server, and schema_id is likewise the schema's name, which schemaName
            // gives back unchanged.
            statement.execute("CREATE OR REPLACE VIEW sys.objects AS SELECT TABLE_SCHEMA || '.' || TABLE_NAME AS object_id, TABLE_NAME AS name, "
                + "TABLE_SCHEMA AS schema_id FROM INFORMATION_SCHEMA.TABLES");
            statement.execute("CREATE OR REPLACE VIEW sys.all_columns AS SELECT TABLE_SCHEMA || '.' || TABLE_NAME AS object_id, ORDINAL_POSITION AS column_id, "
                + "COLUMN_NAME AS name FROM INFORMATION_SCHEMA.COLUMNS");
            statement.execute("CREATE OR REPLACE VIEW sys.extended_properties AS SELECT TABLE_SCHEMA || '.' || TABLE_NAME AS major_id, 0 AS minor_id, "
                + "'MS_Description' AS name, REMARKS AS value FROM INFORMATION_SCHEMA.TABLES WHERE REMARKS IS NOT NULL UNION ALL "
                + "SELECT TABLE_SCHEMA || '.' || TABLE_NAME, ORDINAL_POSITION, 'MS_Description', REMARKS FROM INFORMATION_SCHEMA.COLUMNS WHERE REMARKS IS NOT NULL");
            statement.execute("CREATE OR REPLACE VIEW sys.routines AS SELECT SPECIFIC_CATALOG, SPECIFIC_SCHEMA, ROUTINE_NAME AS SPECIFIC_NAME, ROUTINE_CATALOG, "
                + "ROUTINE_SCHEMA, ROUTINE_NAME, ROUTINE_TYPE, CAST(NULL AS TIMESTAMP) AS CREATED, CAST(NULL AS TIMESTAMP) AS LAST_ALTERED FROM INFORMATION_SCHEMA.ROUTINES");
            statement.execute("CREATE OR REPLACE VIEW sys.parameters AS SELECT p.SPECIFIC_CATALOG, p.SPECIFIC_SCHEMA, r.ROUTINE_NAME AS SPECIFIC_NAME, "
                + "p.ORDINAL_POSITION, p.PARAMETER_MODE, p.IS_RESULT, p.AS_LOCATOR, p.PARAMETER_NAME, " + TYPE_NAME.replace("DATA_TYPE", "p.DATA_TYPE") + " AS DATA_TYPE, "
                + "CAST(NULL AS VARCHAR(128)) AS USER_DEFINED_TYPE_NAME, CAST(p.CHARACTER_MAXIMUM_LENGTH AS INT) AS CHARACTER_MAXIMUM_LENGTH, "
                + "CAST(p.CHARACTER_OCTET_LENGTH AS INT) AS CHARACTER_OCTET_LENGTH, p.COLLATION_CATALOG, p.COLLATION_SCHEMA, "
                + "p.COLLATION_NAME, p.CHARACTER_SET_CATALOG, p.CHARACTER_SET_SCHEMA, p.CHARACTER_SET_NAME, "
                + "CASE WHEN p.NUMERIC_PRECISION_RADIX = 10 THEN p.NUMERIC_PRECISION END AS NUMERIC_PRECISION, p.NUMERIC_PRECISION_RADIX, p.NUMERIC_SCALE, "
                + "p.DATETIME_PRECISION, p.INTERVAL_TYPE, p.INTERVAL_PRECISION FROM INFORMATION_SCHEMA.PARAMETERS p JOIN INFORMATION_SCHEMA.ROUTINES r "
                + "ON r.SPECIFIC_SCHEMA = p.SPECIFIC_SCHEMA AND r.SPECIFIC_NAME = p.SPECIFIC_NAME");
            statement.execute("CREATE ALIAS IF NOT EXISTS OBJECT_ID FOR 'CaltaRia.TdsServerStub.objectId'");
            statement.execute("CREATE ALIAS IF NOT EXISTS COLUMNPROPERTY FOR 'CaltaRia.TdsServerStub.columnProperty'");
            statement.execute("CREATE ALIAS IF NOT EXISTS SCHEMA_NAME FOR 'CaltaRia.TdsServerStub.schemaName'");
            statement.execute("CREATE ALIAS IF NOT EXISTS QUOTENAME FOR 'CaltaRia.TdsServerStub.quoteName'");
        }
    }

    /** The id of a table named as [database.]schema.name, each part maybe in brackets, or by its name alone in the default schema */
    public static String objectId(Connection database, String name) throws SQLException
    {
        if (name == null)
            return null;
        // The id is made from the text alone: a table that does not exist still gets one, where
        // the server's OBJECT_ID gives NULL, and any database part is dropped.
        // OBJECT_ID('[db].[s].[t]') gives s.t, and OBJECT_ID('t') gives the default schema's name
        // followed by .t.
        List<String> parts = new ArrayList<String>(List.of(database.getSchema()));
        Matcher part = Pattern.compile("\\[((?:[^\\]]|\\]\\])*)\\]|[^.]+").matcher(name);
        while (part.find())
            parts.add(part.group(1) == null ? part.group() : part.group(1).replace("]]", "]"));
        return parts.get(parts.size() - 2) + "." + parts.get(parts.size() - 1);
    }

    /** The name in brackets, a ] in it doubled */
    public static String quoteName(String name)
    {
        // Brackets are the only quote: the server's second argument for another quote character
        // has no form here, and a name over 128 characters is quoted where the server gives NULL.
        return name == null ? null : "[" + name.replace("]", "]]") + "]";
    }

    /** IsIdentity of a column of the table with the id: 1 or 0; null for another property or no such column */
    public static Integer columnProperty(Connection database, String id, String column, String property) throws SQLException
    {
        // Only IsIdentity is answered; every other property the server knows gives NULL here.
        if (!"IsIdentity".equalsIgnoreCase(property))
            return null;
        try (PreparedStatement statement = database.prepareStatement("SELECT CASE IS_IDENTITY WHEN 'YES' THEN 1 ELSE 0 END FROM INFORMATION_SCHEMA.COLUMNS "
            + "WHERE TABLE_SCHEMA || '.' || TABLE_NAME = ? AND COLUMN_NAME = ?"))
        {
            statement.setString(1, id);
            statement.setString(2, column);
            ResultSet result = statement.executeQuery();
            return result.next() ? Integer.valueOf(result.getInt(1)) : null;
        }
    }

    /** The name of the schema with the id, which is its name */
    public static String schemaName(String id)
    {
        // Takes the name that sys.objects gives as schema_id and returns it as is, where the
        // server's takes an int id.
        return id;
    }

    private static long number(byte[] data, int offset, int length)
    {
        long value = 0;
        for (int i = 0; i < length; i++)
            value |= (data[offset + i] & 0xFFL) << (8 * i);
        return value;
    }

    private static int ushort(byte[] data, int offset)
    {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }

    /**
     * A LOGIN7 string given by its offset and character count at the position.
     */
    private static String text(byte[] login, int position)
    {
        return new String(login, ushort(login, position), ushort(login, position + 2) * 2, StandardCharsets.UTF_16LE);
    }
}
