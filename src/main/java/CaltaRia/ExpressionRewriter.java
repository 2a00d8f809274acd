/*
 * Pairs a NULLIF test with a rewrite that may throw.
 */
package CaltaRia;

/**
 * Rewrites NULLIF calls for back ends that lack NULLIF.
 */
interface ExpressionRewriter
{
    Expression rewriteNullIf(Expression expr) throws Exception;

    boolean isNullIf(Expression expr);
}
