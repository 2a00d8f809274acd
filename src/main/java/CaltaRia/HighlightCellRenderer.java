package CaltaRia;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer for highlighting rows in a JTable given a
 * FeedTable model.
 */
class HighlightCellRenderer extends DefaultTableCellRenderer
{
    /** table model */
    private FeedTable model;

    /**
     * Constructor.
     *
     * @param model a FeedTable
     */
    public HighlightCellRenderer( FeedTable model )
    {
        this.model = model;
    }

    /**
     * Returns a renderer component for a JTable cell.  Highlighted rows get
     * a gray background and are never drawn as selected.  Everything
     * else is drawn with the table default background color.
     *
     * @param table the current JTable
     * @param value the cell value
     * @param isSelected is this cell selected
     * @param hasFocus does the cell have focus
     * @param row the row index
     * @param column the column index
     * @return a renderer component
     */
    @Override
    public Component getTableCellRendererComponent(
        JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column )
    {
        // Check the type of row we're talking about.
        Object rowObj = model.getRowData( row );
        // The renderer component is reused for every cell, so each branch must set the background
        // or the last colour would carry over.
        if ( rowObj instanceof RowTypes.HighlightedRow )
        {
            setBackground( new Color( 245, 245, 245 ) );
            // Clearing the selection keeps the gray background from being replaced by the
            // selection colour.
            isSelected = false;
        }
        else
        {
            // the default table color
            setBackground( table.getBackground() );
        }
        return super.getTableCellRendererComponent( table, value, isSelected,
            hasFocus, row, column );
    }
}
