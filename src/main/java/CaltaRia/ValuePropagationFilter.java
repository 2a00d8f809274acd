/*
 * Pairs the column of the other table with the FilterList whose values limit the rows read from
 * it; both fields are final and are set once, at construction.
 */
package CaltaRia;

/**
 * The filters a join hands on to the column of the other table: its rows are read only for the
 * values the filters' column has.
 */
class ValuePropagationFilter
{
    public final OperandReference column;
    public final FilterList filters;

    public ValuePropagationFilter(OperandReference column, FilterList filters)
    {
        this.column = column;
        this.filters = filters;
    }
}
