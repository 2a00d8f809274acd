/*
 * Pairs each operator with its SQL text; of maps a plain comparison symbol back to its operator.
 */
package CaltaRia;

/**
 * The operators of a comparison, with their SQL text.
 */
enum ComparisonOperator
{
    EQUAL("="),
    NOT_EQUAL("<>"),
    SMALLER("<"),
    SMALLER_EQUAL("<="),
    BIGGER(">"),
    BIGGER_EQUAL(">="),
    LIKE("LIKE"),
    NOT_LIKE("NOT LIKE"),
    IN("IN"),
    NOT_IN("NOT IN"),
    IS("IS"),
    IS_NOT("IS NOT"),
    BETWEEN("BETWEEN"),
    NOT_BETWEEN("NOT BETWEEN"),
    /** Full-text containment, evaluated as equality */
    CONTAINS("CONTAINS");

    final String text;

    ComparisonOperator(String text)
    {
        this.text = text;
    }

    /** The operator of a comparison symbol (!= is <>), or null */
    static ComparisonOperator of(String symbol)
    {
        for (ComparisonOperator operator : values())
        {
            // Only constants declared up to BIGGER_EQUAL are candidates, so "LIKE" or "IN" gives
            // null, and reordering the constants changes what of finds. "!=" becomes NOT_EQUAL.
            // Matching is exact, so " =" gives null, and a null symbol throws
            // NullPointerException.
            if (operator.ordinal() <= BIGGER_EQUAL.ordinal() && operator.text.equals(symbol.equals("!=") ? "<>" : symbol))
                return operator;
        }
        return null;
    }
}
