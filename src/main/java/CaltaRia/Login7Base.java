/*
 * Drives the shared part of a TDS login. Subclasses build the PRELOGIN packet and send LOGIN7 and
 * the authentication token, while this class checks the encryption the server answered and tracks
 * the login state. TLS is never set up: sendTls only records the state and SslHandler always
 * throws, so every login runs unencrypted.
 */
package CaltaRia;

import java.sql.SQLException;

/**
 * A TDS login: PRELOGIN, the TLS step, then LOGIN7 and what the server asks after it.
 */
abstract class Login7Base
{
    protected final Channel channel;
    protected final ConnectionInfo info;
    protected final ClientConfig properties;
    protected LoginState state;
    protected final SslHandler sslHandler = new SslHandler();

    protected Login7Base(Channel channel, ConnectionInfo info, ClientConfig properties)
    {
        this.channel = channel;
        this.info = info;
        this.properties = properties;
    }

    abstract void sendLogin() throws Exception;

    abstract void sendAuthToken() throws Exception;

    protected abstract PreloginResponse buildPreloginPacket(Channel channel, boolean encrypt) throws Exception;

    /**
     * The answer must leave the connection unencrypted, as this driver speaks TDS without TLS.
     */
    protected void checkFedAuthAck(PreloginResponse response, LoginOptions options) throws Exception
    {
        for (PreloginOption o : response.getOptions())
        {
            // Only option type 1 carries the encryption byte. Other options count as 2 and so pass
            // unless the caller asked for encryption.
            int encryption = o.type == 1 ? ((byte[]) o.value)[0] : 2;
            // A server value of 1 or 3, or an encrypt request from the caller, aborts the login
            // with SQL state 08001.
            if (options.encrypt || encryption == 1 || encryption == 3)
                throw new SQLException("The server and the driver do not agree on encryption: this driver does not encrypt, and the server answered " + encryption + ".", "08001");
        }
    }

    /**
     * Runs the TLS handshake inside PRELOGIN packets. With no encryption agreed (see
     * checkFedAuthAck), it has nothing to send.
     */
    protected void sendTls(TlsHandshake handshake) throws Exception
    {
        // No bytes are exchanged; only the state advances.
        state = LoginState.SENT_TLS_SSL_NEGOTIATION_PACKET;
    }

    /**
     * Switches the channel to TLS; this driver does not encrypt.
     */
    static final class SslHandler
    {
        void enable(TlsHandshake handshake) throws SQLException
        {
            throw new SQLException("This driver does not encrypt: set Encrypt=false.", "08001");
        }
    }
}
