/*
 * Turns NULLIF(a, b) into an equivalent CASE call. isNullIf tells whether an expression qualifies,
 * and rewriteNullIf builds the replacement. Both match the function name through Platform.matches.
 */
package CaltaRia;

final class NullIfRewriter implements ExpressionRewriter {
    private final static String FUNCTION_NAME = "NULLIF";

    /**
     * Rewrites NULLIF into two expressions combined into CASE
     *
     * @param expr
     * @return rewritten expression
     * @throws Exception
     */
    @Override
    public Expression rewriteNullIf(Expression expr) throws Exception {
        // Calls that are not NULLIF are returned unchanged. A match assumes at least two
        // arguments; isNullIf is where the exact count of two is checked.
        if (!Platform.matches(FUNCTION_NAME, expr.getFunctionName()))
            return expr;

        // Precondition: an expression whose name matches is a FunctionCall. Checking isNullIf
        // first guarantees this.
        FunctionCall fcall = (FunctionCall) expr;
        NodeList<Expression> clist = new NodeList<Expression>();
        // Argument layout for CASE: a null operand, then a condition, its result, and the ELSE
        // value. NULLIF(a, b) becomes CASE WHEN a = b THEN NULL ELSE a END, and a appears twice
        // in the output.
        clist.add(null);
        clist.add(new Comparison(fcall.getArguments().get(0), ComparisonOperator.EQUAL,
                fcall.getArguments().get(1)));

        // The THEN result is a literal SQL NULL from Literals.nullValue.
        clist.add(new Literal(Literals.nullValue()));
        // The ELSE result is the first argument, so NULLIF(5, 3) yields 5 and NULLIF(5, 5) yields
        // NULL.
        clist.add(fcall.getArguments().get(0));

        // An alias on the NULLIF call is carried over to the CASE call.
        if (expr.hasAlias())
            return new FunctionCall("CASE", fcall.getAlias(), clist);
        else
            return new FunctionCall("CASE", clist);
    }

    /**
     * Checks if expression is nullif
     *
     * @param expr
     * @return true if it is nullif call, false otherwise
     */
    @Override
    public boolean isNullIf(Expression expr) {
        // Only FunctionCall nodes can qualify, which also guards the cast below.
        if (!(expr instanceof FunctionCall))
            return false;

        FunctionCall fcall = (FunctionCall) expr;
        // Only two-argument NULLIF calls qualify. Any other arity is reported as false.
        return (Platform.matches(FUNCTION_NAME, fcall.getFunctionName()) &&
                2 == fcall.getArguments().size());
    }
}
