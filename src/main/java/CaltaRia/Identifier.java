/*
 * Base type for bare names in expressions; it only passes the name to NamedNode.
 */
package CaltaRia;

/**
 * A bare name in an expression, such as a column or an ODBC interval keyword (SQL_TSI_DAY).
 */
abstract class Identifier extends NamedNode
{
    protected Identifier(String name)
    {
        super(name);
    }
}
