/*
 * Maps operator text to OperatorType by exact match: "||" gives CONCAT, "+" gives PLUS, and any
 * other text, including null, gives null.
 */
package CaltaRia;

/**
 * The operators of expressions by their SQL text.
 */
class Operators
{
    /** The operator of the text, or null for one whose type does not depend on its operands */
    public static OperatorType parse(String text)
    {
        return "||".equals(text) ? OperatorType.CONCAT : "+".equals(text) ? OperatorType.PLUS : null;
    }
}
