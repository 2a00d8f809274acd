/*
 * Shows the rows of a RowModel in a JTable whose cells are drawn and edited by a separate
 * RowTable, with a filtering table model in between. setRows must come before initialize, because
 * initialize hands the model to the RowTable. refreshData, applyFilter and applyOrdering then use
 * objects that only initialize creates. Row values and data are read and written directly on the
 * RowModel.
 */
package CaltaRia;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

class FeedTable extends JTable {
    protected RowModel model;
    private FilteredTableModel filteredModel;
    private RowSelection selectionModel;
    private RowTable columns;
    private HighlightCellRenderer highlightRenderer;
    private OrderingEditor orderingEditor;

    public FeedTable() {
    }

    public void setRows (RowModel model) {
        this.model = model;
    }

    /**
     * The RowTable shares this table's row selection, so selecting in either one moves both.
     */
    public void initialize () {
        selectionModel = new RowSelection();
        columns = new RowTable (this);
        columns.setModel (model);
        columns.configure ();

        columns.setSelectionModel (this.selectionModel);
        setDefaultRenderer (RowModel.class, columns);
        setDefaultEditor (RowModel.class, new RowCellEditor (this));

        highlightRenderer = new HighlightCellRenderer (this);
        setDefaultRenderer (OrderingEditor.class, highlightRenderer);
        orderingEditor = new OrderingEditor (this);
        setDefaultEditor (OrderingEditor.class, orderingEditor);

        filteredModel = new FilteredTableModel (this, columns);
        setModel (filteredModel);

        setShowGrid (false);
        setTableHeader (null);

        setSelectionModel (this.selectionModel.getListSelectionModel());
        // The height is raised by one pixel and then copied to the RowTable so the rows of both
        // tables stay aligned.
        setRowHeight (getRowHeight () + 1);
        columns.setRowHeight (getRowHeight());
    }

    @Override
    public void updateUI () {
        super.updateUI ();
            
        // JTable's constructor calls updateUI before initialize has run, so these fields can still
        // be null here.
        if (columns != null)
            columns.updateUI();

        if (highlightRenderer != null)
            highlightRenderer.updateUI();
    }

    public void forwardMouseEvent (MouseEvent e) {
        // translate column coordinates to the single column coordinates
        Rectangle r = getCellRect (0, 0, true);
        MouseEvent me = new MouseEvent (columns, e.getID(), e.getWhen(), e.getModifiers(), (int) (e.getX() - r.getX()), 
            e.getY(), e.getClickCount(), e.isPopupTrigger());
        columns.dispatchEvent (me);
    }

    public void refreshData (boolean selectNext) {
        if (filteredModel != null)
            filteredModel.fireTableDataChanged();

        // Only the lead selected row is refreshed; -1 means nothing is selected and the model is
        // left alone.
        int current = selectionModel.getLeadSelectionRow();

        if (current > -1)
            model.updateRow (current, !selectNext);
    }

    public void applyFilter (RowFilter filter) {
        filteredModel.setFilter (filter);
    }

    public void applyOrdering (RowOrdering ordering) {
        orderingEditor.setOrdering (ordering);
    }

    public Object getRowValue (int row) {
        return model.getRowValue (row);
    }

    public void setRowValue (int row, Object value) {
        model.setRowValue (row, value);
    }

    public Object getRowData (int row) {
        return model.getRowData (row);
    }
}
