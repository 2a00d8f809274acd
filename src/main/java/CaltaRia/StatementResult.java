package CaltaRia;

/**
 * What a StatementHandler collects from the nodes it visits.
 */
class StatementResult
{
}
