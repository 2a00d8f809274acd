/*
 * Hands a result's owner a single close that may throw anything.
 */
package CaltaRia;

/**
 * The driver connection a result came from, closed with it.
 */
interface SqlConnection
{
    void close() throws Exception;
}
