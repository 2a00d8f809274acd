/*
 * Wraps the FeedTable's RowModel (table.model) as a tree model that hides children the filter
 * rejects. It also serves as a table model whose rows are the RowTable's visible rows. The
 * constructor listens to the source model and to the tree's expansions, then installs itself as
 * the tree's model, so the tree builds its rows through getChild and getChildCount here. Any
 * source change, setFilter, expansion or collapse ends in a full table change, because the number
 * of visible rows may change.
 */
package CaltaRia;

import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Table model of a FeedTable: one row for each row of its RowTable; column 0 holds the row's tree
 * node, column 1 its value. It is also the RowTable's tree model: the FeedTable's RowModel with
 * only the children that the filter accepts.
 */
class FilteredTableModel extends AbstractTableModel implements TreeModel, TreeModelListener, TreeExpansionListener {
    private FeedTable table;
    private RowTable tree;
    private RowFilter filter;
    /**
     * The tree's own listeners, which it registers through addTreeModelListener once setModel
     * installs this model.
     */
    private Vector listeners = new Vector ();

    public FilteredTableModel (FeedTable table, RowTable tree) {
        this.table = table;
        this.tree = tree;
        table.model.addTreeModelListener (this);
        tree.addTreeExpansionListener (this);
        // setModel comes last, after both listeners are attached, so no change is missed once the
        // tree starts reading through this model.
        tree.setModel (this);
    }

    public void setFilter (RowFilter filter) {
        this.filter = filter;
        // Rebuilding from the root makes the tree ask again which children are accepted, at every
        // level.
        treeStructureChanged (new TreeModelEvent (this, new Object[] { getRoot () }));
    }

    /**
     * Repaints every row and keeps the selection, which a change of the whole table would clear.
     */
    @Override
    public void fireTableDataChanged () {
        fireTableChanged (new TableModelEvent (this, 0, getRowCount () - 1));
    }

    public int getRowCount () {
        // Only expanded, visible nodes count, so collapsing a node lowers the row count.
        return tree.getRowCount ();
    }

    public int getColumnCount () {
        return 2;
    }

    @Override
    public Class getColumnClass (int column) {
        return column == 0 ? RowModel.class : OrderingEditor.class;
    }

    @Override
    public boolean isCellEditable (int row, int column) {
        // Both columns report editable, but setValueAt writes back only for column 1.
        return true;
    }

    public Object getValueAt (int row, int column) {
        // The row's node is the last element of the tree path shown at that row.
        if (column == 0)
            return tree.getPathForRow (row).getLastPathComponent ();
        return table.getRowValue (row);
    }

    @Override
    public void setValueAt (Object value, int row, int column) {
        if (column == 1)
            table.setRowValue (row, value);
    }

    public Object getRoot () {
        return table.model.getRoot ();
    }

    public Object getChild (Object parent, int index) {
        // The short-circuit decrements index only for accepted children. Example: children A
        // (rejected), B, C with index 1: B takes index from 1 to 0, C matches at 0 and is
        // returned. An index past the accepted children gives null.
        for (int i = 0; i < table.model.getChildCount (parent); i++) {
            Object child = table.model.getChild (parent, i);
            if (accepts (child) && index-- == 0)
                return child;
        }
        return null;
    }

    public int getChildCount (Object parent) {
        int count = 0;
        for (int i = 0; i < table.model.getChildCount (parent); i++)
            if (accepts (table.model.getChild (parent, i)))
                count++;
        return count;
    }

    public int getIndexOfChild (Object parent, Object child) {
        int index = 0;
        for (int i = 0; i < table.model.getChildCount (parent); i++) {
            Object c = table.model.getChild (parent, i);
            // An equal child is placed among the accepted ones, or gets -1 when the filter rejects
            // it.
            if (c.equals (child))
                return accepts (c) ? index : -1;
            if (accepts (c))
                index++;
        }
        return -1;
    }

    public boolean isLeaf (Object node) {
        // Leaf status comes from the source model, so a node whose children are all rejected still
        // shows as expandable.
        return table.model.isLeaf (node);
    }

    public void valueForPathChanged (TreePath path, Object newValue) {
        table.model.valueForPathChanged (path, newValue);
    }

    public void addTreeModelListener (TreeModelListener l) {
        listeners.add (l);
    }

    public void removeTreeModelListener (TreeModelListener l) {
        listeners.remove (l);
    }

    private boolean accepts (Object node) {
        // A null filter accepts every node.
        return filter == null || filter.accept (node);
    }

    // A change in the RowModel may change which children are accepted, so the changed part of
    // the tree is rebuilt.
    public void treeNodesChanged (TreeModelEvent e) {
        // Nodes that were only changed are also passed on as a structure change.
        treeStructureChanged (e);
    }

    public void treeNodesInserted (TreeModelEvent e) {
        treeStructureChanged (e);
    }

    public void treeNodesRemoved (TreeModelEvent e) {
        treeStructureChanged (e);
    }

    public void treeStructureChanged (TreeModelEvent e) {
        // The event is sent again with this model as its source and the same path; the child
        // indices are dropped, so listeners rebuild the whole subtree under that path.
        TreeModelEvent changed = new TreeModelEvent (this, e.getTreePath ());
        for (int i = 0; i < listeners.size (); i++)
            ((TreeModelListener) listeners.get (i)).treeStructureChanged (changed);
        // A new table event is needed too, because the rows are derived from the tree.
        fireTableChanged (new TableModelEvent (this));
    }

    public void treeExpanded (TreeExpansionEvent e) {
        // Expanding adds visible rows, so the table must count its rows again.
        fireTableChanged (new TableModelEvent (this));
    }

    public void treeCollapsed (TreeExpansionEvent e) {
        fireTableChanged (new TableModelEvent (this));
    }
}
