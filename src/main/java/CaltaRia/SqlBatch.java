/*
 * Grows one SQL text from the first statement by append calls. execute then sends that whole text
 * in a single TdsProtocol call and wraps the reply in a BatchResult.
 */
package CaltaRia;

/**
 * Statements of a JDBC batch sent as one SQL batch, one statement a line.
 */
class SqlBatch
{
    private final TdsProtocol protocol;
    private final ConnectionOptions options;
    private final StringBuilder sql;

    public SqlBatch(TdsProtocol protocol, ConnectionOptions options, String sql)
    {
        this.protocol = protocol;
        this.options = options;
        this.sql = new StringBuilder(sql);
    }

    /**
     * @param statement Whether the SQL is a statement of its own, ended by a semicolon.
     */
    public void append(String sql, boolean statement)
    {
        // Example: from "a", append("b", true) gives "a;\nb", while append("b", false) gives "a
        // b".
        this.sql.append(statement ? ";\n" : " ").append(sql);
    }

    public BatchResult execute() throws Exception
    {
        return new BatchResult(protocol.execute(sql.toString()), 253);
    }
}
