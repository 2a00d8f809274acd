/*
 * Given a row object, returns the choices its editor lists.
 */
package CaltaRia;

/**
 * The values a row of a FeedTable may take in its second column, offered by its OrderingEditor.
 */
interface RowOrdering {
    Object[] getOrderings (Object rowData);
}
