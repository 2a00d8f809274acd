package CaltaRia;

/**
 * A connection whose statements run over TDS.
 */
interface TdsConnection
{
}
