/*
 * Callback interface a response reader uses to get its settings and to report completion and the
 * transaction id.
 */
package CaltaRia;

/**
 * What a response reader works for: it gives the reader settings, learns when the response has
 * been read to its end, and follows the transaction the server reports.
 */
interface ResponseContext
{
    ReaderSettings getSettings();

    void setCompleted(boolean completed);

    void setTransactionId(long transactionId);
}
