/*
 * A mutable holder for the flags passed to readToken for every token read.
 */
package CaltaRia;

/**
 * Options of a response reader, as a bit mask handed to the token parsers.
 */
class ReaderSettings
{
    public long flags;
}
