/*
 * A TreeModel that also reads and writes rows by their shown index: getRowData and getRowValue
 * read, setRowValue writes the second column, and updateRow refreshes the lead row.
 */
package CaltaRia;

import javax.swing.tree.TreeModel;

/**
 * Rows of a FeedTable: a tree of row objects, drawn by its RowTable. Rows are counted as the
 * table shows them, from the top.
 */
interface RowModel extends TreeModel {
    /** The row object shown in the row. */
    Object getRowData (int row);

    /** The value shown in the row's second column. */
    Object getRowValue (int row);

    void setRowValue (int row, Object value);

    /** Called for the lead row when the table's data is refreshed. */
    void updateRow (int row, boolean keepSelection);
}
