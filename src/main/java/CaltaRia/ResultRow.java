package CaltaRia;

/**
 * A row that a system table produces.
 */
interface ResultRow
{
}
