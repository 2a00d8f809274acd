/*
 * Renders the tree column of a FeedTable with one JTree shared by every cell. The renderer call
 * records which table row is drawn and sets the selection or normal background. paint then shifts
 * the full-height tree up so that only that row's tree line falls inside the cell. Table row i is
 * tree row i, so the two row heights must match.
 */
package CaltaRia;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellRenderer;

/**
 * Tree drawn in the first column of a FeedTable. Its rows are the table's rows: each cell paints
 * the one tree row of its table row.
 */
class RowTable extends JTree implements TableCellRenderer {
    private FeedTable table;
    private int visibleRow;

    public RowTable (FeedTable table) {
        this.table = table;
    }

    public void configure () {
        setRootVisible (false);
        setShowsRootHandles (true);
    }

    /**
     * The selection needs this tree to turn the table's selected rows into tree paths.
     */
    public void setSelectionModel (RowSelection selection) {
        super.setSelectionModel (selection);
        selection.tree = this;
    }

    @Override
    public void setBounds (int x, int y, int w, int h) {
        // The tree is as high as the table; paint shifts it to the row being drawn.
        super.setBounds (x, 0, w, table.getHeight ());
    }

    @Override
    public void paint (Graphics g) {
        // Row 3 with row height 16 shifts the drawing up 48 pixels, bringing tree row 3 to the
        // cell's top.
        g.translate (0, -visibleRow * getRowHeight ());
        super.paint (g);
    }

    public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column) {
        setBackground (isSelected ? table.getSelectionBackground () : table.getBackground ());
        visibleRow = row;
        return this;
    }
}
