/*
 * Token-reading loop over a login or batch response, built on BaseTokenReader: readToken decodes
 * each token with the settings' flags, row tokens end readNext, and a column metadata token starts
 * a new result in nextResult. The finished flag ties the two: readNext sets it at a done token of
 * type 253, and nextResult clears it.
 */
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
     * result ends at its done token; nextResult moves on to the batch's next result set, and close()
     * skips what is left.
     * @return True if a row was read, false at the end of the result.
     */
    @Override
    public boolean readNext() throws Exception
    {
        // Stops at once when the result is finished, has no columns or the stream is empty, so a
        // result without columns yields no rows.
        while (!finished && columns.count > 0 && stream.hasMore())
        {
            Base token = readToken(stream, settings.flags);
            // Returning on a row token leaves the stream just past that row.
            if (token.tokenType == 209 || token.tokenType == 210)
                return true;
            if (token.tokenType == 170)
                tokens.add(token);
            // Every done token is kept, but only type 253 ends the result; other done tokens let
            // the loop go on.
            if (token instanceof DoneToken)
            {
                tokens.add(token);
                if (token.tokenType == 253)
                    finished = true;
            }
        }
        return false;
    }

    /**
     * Reads past the rest of this result, keeping the errors met on the way, to the columns of the
     * batch's next result set.
     * @return True at the next result set, false at the end of the response.
     */
    public boolean nextResult() throws Exception
    {
        while (stream.hasMore())
        {
            Base token = readToken(stream, settings.flags);
            // Only a 129 token is cast, to ColumnMetadataToken; every other token, rows included,
            // is skipped, except 170, which is kept.
            if (token.tokenType == 129)
            {
                setColumns(((ColumnMetadataToken) token).columns);
                finished = false;
                return true;
            }
            if (token.tokenType == 170)
                tokens.add(token);
        }
        return false;
    }
}
