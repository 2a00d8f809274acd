/*
 * Runs a federated-authentication TDS login over a channel in two modes chosen by the constructor.
 * sendLogin sends a prelogin packet, checks the server acknowledges federated authentication and
 * records its version, then does the TLS handshake; in mode 2 it also sends a Login7 asking for
 * the SPN and tenant and saves them to the persist store. sendAuthToken must come next: it loads
 * the access token, then sends it inside a Login7 feature block (mode 1) or as a separate token
 * packet (mode 2). serverVersion set during prelogin picks the TDS version written into Login7.
 */
package CaltaRia;

import java.util.ArrayList;

final class FedAuthLogin7Handler extends Login7Base {

    /**
     * Three TDS version values; buildLogin7Request picks one from serverVersion.
     */
    private final static long TDS_VERSION_NEW = 0x74000004;
    private final static long TDS_VERSION_MIDDLE = 0x730B0003;
    private final static long TDS_VERSION_OLD = 0x72090002;
    private static final String LOGIN_URL_PREFIX = "https://login.windows.net/";

    private final LoginOptions options;
    /**
     * 1 sends the token in the Login7 feature block; 2 asks the server for SPN and tenant first
     * and sends the token afterwards.
     */
    private int mode;
    private int library;
    /**
     * Taken from the first byte of the prelogin version option; being a signed byte, values of
     * 0x80 and above become negative.
     */
    private int serverVersion;
    private String spn = "";
    private String tenant = "";
    private byte[] accessToken = new byte[0];
    private PersistStore persistStore;
    private AuthHandler authHandler;

    /**
     * Mode 2 with library 1; the token itself comes later through loadAccessToken.
     */
    public FedAuthLogin7Handler(Channel channel,
                                ConnectionInfo info,
                                LoginOptions options,
                                ClientConfig properties,
                                PersistStore persistStore,
                                AuthHandler authHandler) throws Exception {
        super(channel, info, properties);
        this.options = options;
        this.authHandler = authHandler;
        this.persistStore = persistStore;
        this.mode = 2;
        this.library = 1;
    }

    /**
     * Mode 1; a non-blank persisted token is decoded as UTF-8 now, otherwise accessToken stays
     * empty.
     */
    public FedAuthLogin7Handler(Channel channel,
                                ConnectionInfo info,
                                LoginOptions options,
                                ClientConfig properties,
                                PersistStore persistStore) throws Exception {
        super(channel, info, properties);
        this.options = options;
        this.mode = 1;
        this.persistStore = persistStore;
        String token = this.persistStore.get("_persist_oauthaccesstoken");
        if(!Platform.isBlank(token))
            this.accessToken = Encoding.decode(token, Charsets.UTF8);
    }

    @Override
    void sendLogin() throws Exception {

        // state is updated before each step, so a failure leaves it naming the step that was under
        // way.
        state = LoginState.SENT_INITIAL_PRELOGIN_PACKET;
        PreloginResponse response = buildPreloginPacket(channel, options.encrypt);
        checkFedAuthAck(response, options);

        state = LoginState.SENT_TLS_SSL_NEGOTIATION_PACKET;
        TlsHandshake handshake = new TlsHandshake(channel, options, info);
        sendTls(handshake);

        // The channel gets the handshake in every case, but encryption is enabled only when
        // options.encrypt is set.
        if (options.encrypt) {
            sslHandler.enable(handshake);
        }

        channel.setHandshake(handshake);

        // Mode 1 already holds its token and needs no SPN or tenant exchange.
        if(this.mode != 1)
        {
        state = LoginState.SENT_LOGIN7_RECORD_WITH_FEDERATED_AUTHENTICATION_INFORMATION_REQUEST;
        Packet packet = buildLogin7Request();
        ArrayList<Base> tokens = new ArrayList<>();
        Login7Util.collectFeatures(packet, tokens, options.features);
        QueryBinder.receive(170, tokens);
        // Stops at the first info token, so later tokens are not examined; an error token with
        // code 20 before it ends the login with LoginFailedException.
        for (Base token: tokens) {
            if (token instanceof  FedAuthInfoToken) {
                this.spn = ((FedAuthInfoToken) token).spn;
                this.tenant = ((FedAuthInfoToken) token).tenant;
                break;
            }

            if (token instanceof ErrorToken) {
                ErrorToken errorToken = (ErrorToken) token;
                if (errorToken.code == 20) {
                    Empty error = (Empty) errorToken.value;
                    throw new LoginFailedException(error.number, error.state, error.message);
                }
            }
        }

        persistStore.put("_persist_spn", spn);
        // The first LOGIN_URL_PREFIX.length() characters are cut off without checking they match;
        // an empty tenant, as when no info token came back, makes substring throw
        // StringIndexOutOfBoundsException.
        persistStore.put("_persist_azuretenant",
                tenant.substring(LOGIN_URL_PREFIX.length()));
        // A fixed client id is written only when none is stored yet.
        if(Platform.isBlank(persistStore.get("oauthclientid")))
        persistStore.put("oauthclientid", "00000000-0000-0000-0000-000000000000");
        }
    }

    @Override
    void sendAuthToken() throws Exception {
        // Must run before either request is built, since both read accessToken; the mode 1 feature
        // block embeds it.
        loadAccessToken();

        if (mode == 1 ) {
            state = LoginState.SENT_LOGIN7_RECORD_WITH_COMPLETE_AUTHENTICATION_TOKEN;
            PreloginResponse login7 = Login7Util.buildRequest(buildLogin7Request(), options.features);

            checkFedAuthAck(login7, options);
        }
        else {
            state = LoginState.SENT_LOGIN7_RECORD_WITH_COMPLETE_AUTHENTICATION_TOKEN;
        PreloginResponse packet = Login7Util.buildRequest(buildTokenRequest(), options.features);

            checkFedAuthAck(packet, options);
        }

        state = LoginState.LOGGED_IN;

        // Without encryption the handshake set in sendLogin is removed from the channel once
        // logged in.
        if (!options.encrypt)
            channel.setHandshake(null);
    }

    /**
     * When an option type appears more than once, the last occurrence wins. Fails unless a type 6
     * option carries a first byte of 1; the base class check runs only after that.
     */
    @Override
    protected void checkFedAuthAck(PreloginResponse response, LoginOptions options) throws Exception {
        boolean fedAuthSupport = false;
        for (PreloginOption option: response.getOptions()) {
            // fed auth required
            if (option.type == 6) {
                fedAuthSupport = option.value instanceof byte[] &&
                        ((byte[])option.value).length > 0 &&
                        ((byte[])option.value)[0] == 1;

            }

            // version
            if (option.type == 0) {
                // A missing or empty version value sets serverVersion to 0, which later selects
                // TDS_VERSION_OLD.
                if (option.value instanceof byte[] && ((byte[]) option.value).length > 0) {
                    this.serverVersion = ((byte[]) option.value)[0];
                } else {
                    this.serverVersion = 0;
                }
            }
        }

        if (!fedAuthSupport) {
            throw new ExecException("FedAuthLOGIN7Impl", "FedAuth not support on server.");
        }

        super.checkFedAuthAck(response, options);
    }

    @Override
    protected PreloginResponse buildPreloginPacket(Channel channel, boolean encrypt) throws Exception {

        // Each option entry is a type byte, an offset and a length, ending with 255. Six 5-byte
        // entries plus the terminator make 31 bytes, so data starts at 0x1F; the 6-byte version
        // data moves the next offset to 0x25, then 0x26, 0x27, 0x2B after the 4-byte value, and
        // 0x2C.
        ByteWriter w = new ByteWriter();
        //version
        w.writeByte(0);
        w.writeShort(0x1F);
        w.writeShort(6);
        //encrypt
        w.writeByte(1);
        w.writeShort(0x25);
        w.writeShort(1);
        //connid
        w.writeByte(2);
        w.writeShort(0x26);
        w.writeShort(1);
        //active id
        w.writeByte(3);
        w.writeShort(0x27);
        w.writeShort(4);
        //mars
        w.writeByte(4);
        w.writeShort(0x2B);
        w.writeShort(1);
        //fed auth
        w.writeByte(6);
        w.writeShort(0x2C);
        w.writeShort(1);

        w.writeByte(255);

        //write content
        w.writeIntBigEndian(16);
        w.writeShort(0);
        w.writeByte(0x01);

        w.writeByte(0);
        w.writeIntBigEndian(0x01);
        w.writeByte(0);
        w.writeByte(1);

        Response response = channel.send(w.toByteArray(), (short) 18);

        return new PreloginResponse(response);
    }


    protected Packet buildLogin7Request() throws Exception {

        byte optionFlags1 = (byte) 0xE0;
        byte optionFlags2 = (byte) 0x03;
        // 32 when applicationIntent is ReadOnly, ignoring case, else 0.
        byte typeFlags = (byte) (Platform.equalsIgnoreCase("ReadOnly", options.applicationIntent) ? 32 : 0);
        byte optionFlags3 = (byte) 0x10;

        String appName = "";
        String hostName = "";
        String userName = options.userName;
        String serverName = options.serverName;
        String databaseName = options.database;

        byte[] clientId = new byte[6];

        ByteWriter feature = new ByteWriter();
        int length = 0;
        byte echo = 0;
        // FedAuth feature extension
        switch (this.mode){
            // Flags 0 | 2 | 1 = 3; the length covers the flag byte, the 4-byte token length and
            // the token, so a 100-byte token gives 105.
            case 1: {
                byte flags = (byte) (echo | 2);
                int tokenLength = length + 5 + accessToken.length;
                flags = (byte) (flags | 1);
                feature.writeByte(2);
                feature.writeInt(tokenLength);
                feature.writeByte(flags);
                feature.writeInt(accessToken.length);
                feature.writeBytes(accessToken);
                break;
            }
            case 2: {
                // Flags 0 | 4 | 1 = 5; the length 2 covers the flag byte and the library byte.
                byte flags = (byte) (echo | 4);
                length += 2;
                flags = (byte) (flags | 1);
                feature.writeByte(2);
                feature.writeInt(length);
                feature.writeByte(flags);
                feature.writeByte(library);
                break;
            }
            default:
                break;
        }

        long tdsVersion;
        // Example: serverVersion 12 selects TDS_VERSION_NEW, 10 selects TDS_VERSION_MIDDLE, and 9
        // or a negative value selects TDS_VERSION_OLD.
        if (this.serverVersion >= 0x0b){
            tdsVersion = TDS_VERSION_NEW;
        } else if (this.serverVersion >= 0x0a){
            tdsVersion = TDS_VERSION_MIDDLE;
        } else {
            tdsVersion = TDS_VERSION_OLD;
        }

        ByteWriter w = new ByteWriter();

        Login7Util.writeLogin7Header(w, tdsVersion, options.packetSize, 0L, optionFlags1, optionFlags2,
                typeFlags, optionFlags3, appName, hostName, userName, serverName, databaseName,
                clientId, feature.toByteArray());

        byte[] loginData = w.toByteArray();

        // send
        return channel.send(loginData, (short) 16);
    }

    /**
     * The first int counts the 4-byte token length plus the token, so a 100-byte token writes 104,
     * then 100, then the bytes.
     */
    protected Packet buildTokenRequest() throws Exception {
        byte[] accessToken = this.accessToken;
        ByteWriter w = new ByteWriter();
        w.writeInt(accessToken.length + 0x04);
        w.writeInt(accessToken.length);
        w.writeBytes(accessToken);

        byte[] data = w.toByteArray();

        // send
        return channel.send(data, (short) 8);
    }

    protected void loadAccessToken() throws Exception {

        // A blank stored value keeps the token already held: the constructor's persisted token in
        // mode 1, or the empty array.
        if (!Platform.isBlank(persistStore.get("oauthaccesstoken"))) {
            accessToken = Encoding.decode(persistStore.get("oauthaccesstoken"), Charsets.UTF8);
        }
    }
}
