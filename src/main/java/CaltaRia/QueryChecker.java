/*
 * Declares one check for each kind of query element (statement, node, alias and expression), each
 * failing with FeedException.
 */
package CaltaRia;

/**
 * Checks a parsed query before it is sent.
 */
interface QueryChecker
{
    void checkStatement(TableReference statement) throws FeedException;

    void checkNode(SqlNode node) throws FeedException;

    void checkAlias(ColumnExpression alias) throws FeedException;

    void checkExpression(Expression expr) throws FeedException;
}
