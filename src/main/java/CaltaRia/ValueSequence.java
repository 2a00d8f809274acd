package CaltaRia;

/**
 * Values in order, such as a row.
 */
interface ValueSequence extends Iterable<SqlValue>
{
}
