package CaltaRia;

/**
 * A source whose rows a table-valued function gives.
 */
interface FunctionSource extends Sink
{
}
