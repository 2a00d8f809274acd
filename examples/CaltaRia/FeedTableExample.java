/*
 * Shows a FeedTable whose rows come from this class, which is both the table's tree model and its
 * RowModel. The constructor builds the tree of fields, hands itself to the table and sets the
 * order choices. Row reads and writes go through the node held in column 0, and the sort order
 * lives in each node's order field. main builds everything on the Swing event thread, then adds
 * the filter and a first selection before showing the window.
 */
package CaltaRia;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * S5 example: a FeedTable in a window. Its rows are the fields of a feed with their sort order;
 * the key field is highlighted, and a filter hides the fields whose name starts with "_".
 */
public class FeedTableExample extends DefaultTreeModel implements RowModel {
    /**
     * A tree node whose user object is the field name, so its toString is the name the filter
     * tests; order holds the value edited through the RowModel.
     */
    static class Field extends DefaultMutableTreeNode {
        Object order;

        Field (String name, Object order) {
            super (name);
            this.order = order;
        }
    }

    /**
     * Marked with RowTypes.HighlightedRow; that marker is the only difference from Field.
     */
    static class KeyField extends Field implements RowTypes.HighlightedRow {
        KeyField (String name, Object order) {
            super (name, order);
        }
    }

    final FeedTable table = new FeedTable ();

    public FeedTableExample () {
        super (new DefaultMutableTreeNode ("feed"));
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getRoot ();
        root.add (new KeyField ("id", "ascending"));
        root.add (new Field ("name", ""));
        Field address = new Field ("address", "");
        address.add (new Field ("city", "descending"));
        address.add (new Field ("_etag", ""));
        root.add (address);
        root.add (new Field ("_rowversion", ""));

        table.setRows (this);
        table.initialize ();
        // The lambda ignores its row, so every row offers the same three choices, the empty one
        // first.
        table.applyOrdering (row -> new Object[] { "", "ascending", "descending" });
    }

    public Object getRowData (int row) {
        // The node itself sits in column 0; the two methods below cast it to Field, so they expect
        // a Field or KeyField row.
        return table.getValueAt (row, 0);
    }

    public Object getRowValue (int row) {
        return ((Field) getRowData (row)).order;
    }

    public void setRowValue (int row, Object value) {
        ((Field) getRowData (row)).order = value;
    }

    /** Moves the selection to the next row unless it is to be kept. */
    public void updateRow (int row, boolean keepSelection) {
        // Example: with four visible rows, updating row 2 selects row 3; updating row 3 leaves the
        // selection alone, since row 4 does not exist.
        if (!keepSelection && row + 1 < table.getRowCount ())
            table.setRowSelectionInterval (row + 1, row + 1);
    }

    public static void main (String[] args) {
        SwingUtilities.invokeLater (() -> {
            FeedTableExample example = new FeedTableExample ();
            // Node toString gives the field name, so "_etag" and "_rowversion" are hidden.
            example.table.applyFilter (row -> !row.toString ().startsWith ("_"));
            example.table.setRowSelectionInterval (1, 1);
            JFrame frame = new JFrame ("FeedTable");
            frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
            frame.add (new JScrollPane (example.table));
            frame.setSize (360, 160);
            frame.setVisible (true);
        });
    }
}
