/*
 * A Swing cell editor that only forwards clicks to its FeedTable and refuses every edit.
 */
package CaltaRia;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Editor of a FeedTable's tree column. It never edits: it hands mouse events on to the tree, which
 * expands and collapses rows.
 */
class RowCellEditor extends AbstractCellEditor implements TableCellEditor {
    private FeedTable table;

    public RowCellEditor (FeedTable table) {
        this.table = table;
    }

    @Override
    public boolean isCellEditable (EventObject e) {
        // Mouse events go to FeedTable.forwardMouseEvent; keys and other events are just refused.
        if (e instanceof MouseEvent)
            table.forwardMouseEvent ((MouseEvent) e);
        // Always returning false keeps JTable from starting an edit, which is why the methods
        // below can return null.
        return false;
    }

    public Component getTableCellEditorComponent (JTable table, Object value, boolean isSelected, int row, int column) {
        return null;
    }

    public Object getCellEditorValue () {
        return null;
    }
}
