/*
 * Checks TableUtils.styleTable and fitColumnWidths on a plain JTable and on a JTreeTable shown in
 * a frame. styleTable is expected to give the Integer column the shared right-aligned renderer and
 * the ComparableLong column a size renderer. Fitting is done once at natural width and once with
 * spare width, so each column's growth can be compared. A ColumnSizingModel changes the rules with
 * a fixed preferred width, measuring turned off per column, a reference value and grow weights
 * that split the spare width, and the tree table test also drives its right-click popup to expand
 * and collapse rows.
 */
package com.xk72.charles.gui.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.gui.lib.ComparableLong;
import com.xk72.charles.gui.lib.table.AlignedTableCellRenderer;
import com.xk72.charles.gui.lib.table.ColumnSizingModel;
import com.xk72.charles.gui.lib.table.SizeTableCellRenderer;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.junit.jupiter.api.Test;

/** Table styling and column sizing, on a JTable and on a JTreeTable with its expand/collapse popup. */
class TableUtilsTest {

    /** A name, a count and a size. */
    static class Model extends DefaultTableModel {
        /**
         * The first name is long and the counts are short, which is what makes column 0 measure
         * wider than column 1.
         */
        Model() {
            super(new Object[][] {{"a rather long name of a request", 1, new ComparableLong(10)}, {"short", 22, new ComparableLong(2000)}},
                    new Object[] {"Name", "Count", "Size"});
        }

        /**
         * Column classes by index: String, Integer and ComparableLong; an index past 2 throws
         * ArrayIndexOutOfBoundsException.
         */
        public Class<?> getColumnClass(int column) { return new Class<?>[] {String.class, Integer.class, ComparableLong.class}[column]; }
    }

    /** The name fixed at 50; count measured, growing 1; size as wide as a reference value, growing 3. */
    static class SizingModel extends Model implements ColumnSizingModel {
        /**
         * Null means no fixed width, so only column 0 is fixed; the test expects it to fit at 50
         * plus 8.
         */
        public Integer getPreferredWidth(int column) { return column == 0 ? 50 : null; }
        /**
         * Column 2 is not measured from its cells, so per the class comment its width comes from
         * the reference value instead.
         */
        public boolean measureColumnValues(int column) { return column != 2; }
        public Object getReferenceValue(int column) { return new ComparableLong(123456789L); }
        /**
         * With 400 spare pixels, weights 0, 1 and 3 out of a total of 4 give 0, 100 and 300, as
         * the test asserts.
         */
        public float getGrowWeight(int column) { return new float[] {0, 1, 3}[column]; }
    }

    /** Fits the columns, first to their content and then, with spare width, to a wider table. */
    private static int[] fit(JTable table, int spare) {
        // With spare width the method first fits at natural size by calling itself with 0, then
        // sizes the table to the sum of those widths plus the spare, so the second fit has exactly
        // that much extra to share; widths 120 and 40 with spare 200 make the table 360 wide.
        if (spare > 0) {
            table.setSize(Arrays.stream(fit(table, 0)).sum() + spare, 100);
        }
        // Fitting sets preferred widths on the column model, and those, not the current widths,
        // are what is read back.
        TableUtils.fitColumnWidths(table);
        int[] widths = new int[table.getColumnCount()];
        Arrays.setAll(widths, i -> table.getColumnModel().getColumn(i).getPreferredWidth());
        return widths;
    }

    @Test
    void styleTableGivesColumnsTheirRenderersAndFitSizesByContentAndGrowWeight() {
        JTable table = new JTable(new Model());
        TableUtils.styleTable(table);
        // assertSame checks for the one shared renderer instance, not just one of the same class.
        assertSame(AlignedTableCellRenderer.rightAligned, table.getColumnModel().getColumn(1).getCellRenderer());
        assertInstanceOf(SizeTableCellRenderer.class, table.getColumnModel().getColumn(2).getCellRenderer());
        int[] measured = fit(table, 0);
        // Column 0 holds the long name, so by content it must come out wider than column 1's short
        // numbers.
        assertTrue(measured[0] > measured[1]);
        // The measured width is also the count column's minimum, so the column cannot be dragged
        // narrower than its content.
        assertEquals(measured[1], table.getColumnModel().getColumn(1).getMinWidth());
        int[] grown = fit(table, 200); // only the String column grows
        assertEquals(measured[0] + 200, grown[0]);
        assertEquals(measured[1], grown[1]);

        table = new JTable(new SizingModel());
        TableUtils.styleTable(table);
        measured = fit(table, 0);
        // The fixed width of 50 comes back as 58, so fitting adds 8 to a preferred width.
        assertEquals(50 + 8, measured[0]);
        grown = fit(table, 400);
        // Weight 0 keeps the fixed column at its width even when there is room to spare.
        assertEquals(measured[0], grown[0]);
        assertEquals(100, grown[1] - measured[1]);
        assertEquals(300, grown[2] - measured[2]);
        // ComparableLong.equals must answer false for null rather than throw.
        assertFalse(new ComparableLong(1).equals(null));
    }

    /** Two columns: the tree and the length of the node's name. */
    static final class Tree extends DefaultTreeModel implements TreeTableModel {
        Tree(DefaultMutableTreeNode root) { super(root); }
        public int getColumnCount() { return 2; }
        public String getColumnName(int column) { return column == 0 ? "Node" : "Length"; }
        public Class<?> getColumnClass(int column) { return column == 0 ? TreeTableModel.class : Integer.class; }
        /**
         * Column 1 shows the length of the node's text, e.g. 11 for "example.com".
         */
        public Object getValueAt(Object node, int column) { return column == 0 ? node : node.toString().length(); }
        /**
         * Only the tree column is editable, and setValueAt ignores any value it is given.
         */
        public boolean isCellEditable(Object node, int column) { return column == 0; }
        public void setValueAt(Object value, Object node, int column) { }
    }

    @Test
    void treeTableIsSizedAndItsPopupExpandsAndCollapses() throws Exception {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
        DefaultMutableTreeNode host = new DefaultMutableTreeNode("example.com");
        root.add(host);
        host.add(new DefaultMutableTreeNode("a-directory-with-a-long-name"));
        ((DefaultMutableTreeNode) host.getChildAt(0)).add(new DefaultMutableTreeNode("index.html"));
        JTreeTable table = new JTreeTable(new Tree(root));
        // With the root hidden, collapsed there is one visible row (the host) and fully expanded
        // three: the host, the directory and index.html.
        table.getTree().setRootVisible(false);
        JFrame frame = new JFrame();
        // Styling, showing and the later checks run on the event dispatch thread via
        // invokeAndWait, which blocks the test until each block has finished.
        SwingUtilities.invokeAndWait(() -> {
            TableUtils.styleTable(table);
            frame.add(new JScrollPane(table));
            frame.setSize(500, 300);
            frame.setVisible(true);
        });
        try {
            SwingUtilities.invokeAndWait(() -> {
                // The tree column must be at least the tree's preferred width, both before and
                // after expanding shows deeper, longer rows.
                assertTrue(fit(table, 0)[0] >= table.getTree().getPreferredSize().width);
                popup(table, "Expand All");
                assertEquals(3, table.getRowCount());
                assertTrue(fit(table, 0)[0] >= table.getTree().getPreferredSize().width);
                popup(table, "Collapse");
                assertEquals(1, table.getRowCount());
            });
        } finally {
            // Disposing in finally closes the frame even when an assertion failed.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /** Right-clicks the first row and chooses the item, which closes the popup. */
    private static void popup(JTable table, String item) {
        // A synthetic right-button press at x 45, y 5 lands in the first row, and the true
        // argument marks it as a popup trigger so a listener checking isPopupTrigger opens the
        // menu.
        table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 45, 5, 1, true, MouseEvent.BUTTON3));
        // The open popup is the first element of the selection path; each sub-element is cast to
        // JMenuItem, so any other element type would throw ClassCastException.
        for (MenuElement element : ((JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0]).getSubElements()) {
            if (item.equals(((JMenuItem) element).getText())) {
                ((JMenuItem) element).doClick();
            }
        }
        // Clearing the path closes the popup, so the next right-click starts with nothing
        // selected.
        MenuSelectionManager.defaultManager().clearSelectedPath();
    }
}
