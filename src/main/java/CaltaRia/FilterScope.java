package CaltaRia;

/**
 * What a filter is for.
 */
enum FilterScope
{
    /** Values of one table's column handed on to the rows of another */
    ValuePropagation
}
