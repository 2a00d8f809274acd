/*
 * Keeps a tree selection in step with a table's row selection. The table edits the list selection
 * model, and a listener on it rebuilds the selected tree paths row by row. Meanwhile
 * resetRowSelection is suppressed, so the tree side does not rewrite the list being read. One flag
 * guards both directions against feedback.
 */
package CaltaRia;

import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * Tree selection shared by a FeedTable and its RowTable. The table selects through the list
 * selection model; each change there selects the tree paths of the same rows.
 */
class RowSelection extends DefaultTreeSelectionModel {
    /**
     * Must be set before list changes are mirrored; while it is null they are ignored.
     */
    JTree tree;
    private boolean updatingListSelectionModel;

    public RowSelection () {
        // listSelectionModel is the model DefaultTreeSelectionModel keeps for row selection;
        // listening on it makes every table selection change run the sync below.
        getListSelectionModel ().addListSelectionListener (new ListSelectionListener () {
            public void valueChanged (ListSelectionEvent e) {
                updateSelectedPathsFromSelectedRows ();
            }
        });
    }

    public ListSelectionModel getListSelectionModel () {
        return listSelectionModel;
    }

    /**
     * While the paths are set from the list, the list is not set back from the paths.
     */
    @Override
    public void resetRowSelection () {
        // Outside a sync it runs normally, still under the flag, so a change it makes to the list
        // does not start a sync back.
        if (!updatingListSelectionModel) {
            updatingListSelectionModel = true;
            try {
                super.resetRowSelection ();
            } finally {
                updatingListSelectionModel = false;
            }
        }
    }

    private void updateSelectedPathsFromSelectedRows () {
        if (updatingListSelectionModel || tree == null)
            return;
        updatingListSelectionModel = true;
        try {
            // min is -1 when nothing is selected; the loop then adds nothing and the selection
            // stays cleared.
            int min = listSelectionModel.getMinSelectionIndex ();
            int max = listSelectionModel.getMaxSelectionIndex ();
            clearSelection ();
            for (int row = min; min != -1 && row <= max; row++) {
                // Only indices actually selected within min..max are added, so rows 2 and 5 add
                // just those two paths; a row with no tree path is skipped.
                TreePath path = listSelectionModel.isSelectedIndex (row) ? tree.getPathForRow (row) : null;
                if (path != null)
                    addSelectionPath (path);
            }
            // resetRowSelection was skipped, so the lead row is taken from the list here.
            leadRow = isSelectionEmpty () ? -1 : listSelectionModel.getLeadSelectionIndex ();
        } finally {
            updatingListSelectionModel = false;
        }
    }
}
