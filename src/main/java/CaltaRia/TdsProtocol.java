package CaltaRia;

/**
 * The requests of a TDS session: SQL batches and RPC calls.
 */
interface TdsProtocol
{
    BaseTokenReader execute(String sql) throws Exception;

    BaseTokenReader call(byte[] calls) throws Exception;
}
