/*
 * Declares what SqlTextBuilder reads from a statement or row source to write it out: columns,
 * condition, table, name and result column names.
 */
package CaltaRia;

/**
 * A parsed statement or source of rows as SqlTextBuilder writes it out: its columns, condition,
 * table and name.
 */
interface Sink
{
    NodeList<ColumnExpression> getColumns();

    Expression getWhere();

    TableReference getFrom();

    String getName();

    /** The names of its columns in the result */
    NodeList<String> getColumnNames();
}
