/*
 * Builds a FeedTable from FeedTableExample and checks its tree rows, selection colours, filtering
 * and the selection after a data refresh. The tree column is drawn by a JTree, taken from the
 * renderer for RowModel, so expanding a row in that JTree changes the table's row count.
 * refreshData's flag decides whether the selection stays on the lead row or moves to the next row.
 */
package CaltaRia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import javax.swing.JTree;

import org.junit.jupiter.api.Test;

class FeedTableTest {

  /**
   * Returns the background that the renderer for column 1 gets after prepareRenderer, which is
   * where highlighting is applied.
   */
  private static Color background(FeedTable table, int row) {
    return table.prepareRenderer(table.getCellRenderer(row, 1), row, 1).getBackground();
  }

  @Test
  void showsRowsHighlightsAndFilters() {
    FeedTable table = new FeedTableExample().table;
    assertEquals(4, table.getRowCount());
    assertEquals("id", table.getValueAt(0, 0).toString());
    assertEquals("ascending", table.getValueAt(0, 1));

    table.setRowSelectionInterval(0, 1);
    // The test expects row 1, the lead of the 0–1 interval, to get the selection colour and row 0
    // to get the fixed light grey (245, 245, 245).
    assertEquals(new Color(245, 245, 245), background(table, 0));
    assertEquals(table.getSelectionBackground(), background(table, 1));

    JTree tree = (JTree) table.getDefaultRenderer(RowModel.class);
    // Expanding row 2 adds two child rows, 4 to 6, with city as the first child at row 3.
    tree.expandRow(2);
    assertEquals(6, table.getRowCount());
    assertEquals("city", table.getValueAt(3, 0).toString());

    // Rows whose text starts with "_" are hidden; expanding row 2 again then gives 4 rows, with
    // city still at row 3 and its value descending.
    table.applyFilter(row -> !row.toString().startsWith("_"));
    tree.expandRow(2);
    assertEquals(4, table.getRowCount());
    assertEquals("city", table.getValueAt(3, 0).toString());
    assertEquals("descending", table.getValueAt(3, 1));
  }

  @Test
  void refreshKeepsTheLeadRowOrSelectsTheNext() {
    FeedTableExample example = new FeedTableExample();
    FeedTable table = example.table;
    table.setRowSelectionInterval(1, 1);
    table.setValueAt("descending", 1, 1);
    // With false the lead row 1 stays selected; with true the selection moves to row 2. The value
    // edited at row 1 survives both refreshes.
    table.refreshData(false);
    assertEquals(1, table.getSelectedRow());
    table.refreshData(true);
    assertEquals(2, table.getSelectedRow());
    assertEquals("descending", table.getRowValue(1));
  }
}
