/*
 * The two connectives that join conditions.
 */
package CaltaRia;

enum LogicalOperator
{
    And,
    Or
}
