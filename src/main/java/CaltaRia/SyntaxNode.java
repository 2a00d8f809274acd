package CaltaRia;

/**
 * A node of a parsed statement, as a StatementHandler visits it.
 */
interface SyntaxNode
{
}
