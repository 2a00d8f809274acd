package CaltaRia;

/**
 * Reads the response to a login or a SQL batch: the constructor reads up to the first result's
 * columns, readNext moves to the next row of that result.
 */
class ResponseReader extends BaseTokenReader
{
    public ResponseReader(PacketReader stream, ResponseContext source) throws Exception
    {
        super(stream, source);
    }

    /**
     * Reads tokens up to the next row, keeping the errors and done tokens met on the way. The
     * result ends at its done token; any further results of the batch are skipped by close().
     * @return True if a row was read, false at the end of the result.
     */
    @Override
    public boolean readNext() throws Exception
    {
        while (!finished && columns.count > 0 && stream.hasMore())
        {
            Base token = readToken(stream, settings.flags);
            if (token.tokenType == 209 || token.tokenType == 210)
                return true;
            if (token.tokenType == 170)
                tokens.add(token);
            if (token instanceof DoneToken)
            {
                tokens.add(token);
                if (token.tokenType == 253)
                    finished = true;
            }
        }
        return false;
    }
}
