/*
 * A predicate on a row object; Result also applies it to each row's column array.
 */
package CaltaRia;

/**
 * Decides which rows of a FeedTable are shown.
 */
interface RowFilter {
    boolean accept (Object rowData);
}
