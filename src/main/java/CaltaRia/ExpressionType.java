package CaltaRia;

/**
 * Which nodes an ExpressionWalker hands to its hook.
 */
enum ExpressionType
{
    /** Every query, the nested ones included */
    StrExprOrderBy
}
