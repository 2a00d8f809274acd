/*
 * A RowSource that gives, through getInner, the source whose rows it passes on.
 */
package CaltaRia;

/**
 * A source of a plan that passes on the rows of another.
 */
interface WrapperSource extends RowSource
{
    RowSource getInner();
}
