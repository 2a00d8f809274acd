package CaltaRia;

/**
 * The TLS handshake a login runs inside PRELOGIN packets when the server and the driver agree on
 * encryption. This driver speaks TDS without TLS (Encrypt=false, the server answering that it does
 * not encrypt), so the handshake sends nothing and the channel stays plain.
 */
class TlsHandshake
{
    final Channel channel;
    final LoginOptions options;
    final ConnectionInfo info;

    public TlsHandshake(Channel channel, LoginOptions options, ConnectionInfo info)
    {
        this.channel = channel;
        this.options = options;
        this.info = info;
    }
}
