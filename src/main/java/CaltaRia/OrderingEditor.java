/*
 * Edits a cell through a JComboBox whose choices are rebuilt for each edit from the RowOrdering
 * and that row's data. setOrdering must be called first, because editing stays off while the
 * ordering is null.
 */
package CaltaRia;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;

/**
 * Editor of a FeedTable's second column: a combo box of the values its RowOrdering offers for the
 * row. Without an ordering the column is not edited.
 */
class OrderingEditor extends DefaultCellEditor {
    private FeedTable table;
    private RowOrdering ordering;

    public OrderingEditor (FeedTable table) {
        super (new JComboBox ());
        this.table = table;
    }

    public void setOrdering (RowOrdering ordering) {
        this.ordering = ordering;
    }

    @Override
    public boolean isCellEditable (EventObject e) {
        return ordering != null && super.isCellEditable (e);
    }

    /**
     * A fresh model on each call makes the list match the row being edited. The base editor then
     * selects the current value in it.
     */
    @Override
    public Component getTableCellEditorComponent (JTable t, Object value, boolean isSelected, int row, int column) {
        ((JComboBox) editorComponent).setModel (new DefaultComboBoxModel (ordering.getOrderings (table.getRowData (row))));
        return super.getTableCellEditorComponent (t, value, isSelected, row, column);
    }
}
