/*
 * next is called once for each item; the position in the shared token list carries over between
 * calls, so items are read in order.
 */
package CaltaRia;

import java.util.List;

/**
 * The results of the items of one batch, in order: each ends at a token of the end type (DONE
 * for the statements of a SQL batch, DONEPROC for RPC calls), with the error or the count of rows
 * met before it.
 */
class BatchResult
{
    private final BaseTokenReader reader;
    private final int endToken;
    private int at;
    private String error;
    private long count;

    public BatchResult(BaseTokenReader reader, int endToken)
    {
        this.reader = reader;
        this.endToken = endToken;
    }

    public boolean next() throws Exception
    {
        // Cleared first so that one item's error or count does not carry into the next item.
        error = null;
        count = 0;
        List<Base> tokens = reader.getTokens();
        while (at < tokens.size())
        {
            Base token = tokens.get(at++);
            // Only the first error of an item is kept.
            if (token instanceof ErrorToken && error == null)
                error = ((ErrorToken) token).value.message;
            else if (token instanceof DoneToken)
                count += ((DoneToken) token).count;
            // The counts of all DoneTokens up to and including the end token are summed; for
            // example, 3 and then 2 report 5.
            if (token.tokenType == endToken)
                return true;
        }
        // If the tokens run out first, the result is false, and what was met so far can still be
        // read.
        return false;
    }

    public boolean isError()
    {
        return error != null;
    }

    public String getErrorMessage()
    {
        return error;
    }

    public int getUpdateCount()
    {
        // Past Integer.MAX_VALUE the cast wraps around.
        return (int) count;
    }

    public void close() throws Exception
    {
        reader.close();
    }
}
