package CaltaRia;

/**
 * Operators whose result type depends on their operands.
 */
enum OperatorType
{
    /** || */
    CONCAT,
    /** +, which also joins text */
    PLUS
}
