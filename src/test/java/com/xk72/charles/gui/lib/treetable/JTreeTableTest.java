/*
 * Checks that JTreeTable takes its rows from the rows its inner tree currently shows, changing as
 * nodes expand and collapse, and takes each column's value from the tree-table model for the node
 * on that row. Each test instance builds the same small tree: root holds a and b, a holds a1 and
 * a2, and a2 holds a2x. The root is hidden and root handles are shown, so a and b are the first
 * rows.
 */
package com.xk72.charles.gui.lib.treetable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

class JTreeTableTest {

	/** Two columns: the tree, and a value derived from the node's name. */
	static final class NamesModel extends DefaultTreeModel implements TreeTableModel {
		NamesModel(DefaultMutableTreeNode root) { super(root); }
		public int getColumnCount() { return 2; }
		public String getColumnName(int column) { return column == 0 ? "Name" : "Value"; }
		/**
		 * Column 0's class is TreeTableModel, which the test expects the table to report for its
		 * tree column.
		 */
		public Class<?> getColumnClass(int column) { return column == 0 ? TreeTableModel.class : String.class; }
		/**
		 * Column 0 gives the node itself and column 1 gives "value of " followed by the node's
		 * text, e.g. "value of a1".
		 */
		public Object getValueAt(Object node, int column) { return column == 0 ? node : "value of " + node; }
		/**
		 * Only the tree column is editable, and setValueAt ignores whatever value it is given.
		 */
		public boolean isCellEditable(Object node, int column) { return column == 0; }
		public void setValueAt(Object value, Object node, int column) { }
	}

	private final DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
	private final DefaultMutableTreeNode a = new DefaultMutableTreeNode("a");
	private final DefaultMutableTreeNode a1 = new DefaultMutableTreeNode("a1");
	private final DefaultMutableTreeNode a2 = new DefaultMutableTreeNode("a2");
	private final DefaultMutableTreeNode a2x = new DefaultMutableTreeNode("a2x");
	private final DefaultMutableTreeNode b = new DefaultMutableTreeNode("b");
	private final JTreeTable table;

	JTreeTableTest() {
		root.add(a);
		root.add(b);
		a.add(a1);
		a.add(a2);
		a2.add(a2x);
		table = new JTreeTable(new NamesModel(root));
		// With the root hidden, its children become the top rows.
		table.getTree().setRootVisible(false);
		table.getTree().setShowsRootHandles(true);
	}

	/**
	 * Reads one column from every row the table shows at the moment of the call.
	 */
	private List<Object> column(int column) {
		List<Object> values = new ArrayList<>();
		for (int row = 0; row < table.getRowCount(); row++) {
			values.add(table.getValueAt(row, column));
		}
		return values;
	}

	@Test
	void rowsFollowExpansionAndValuesComeFromTheModelByNode() {
		assertEquals(List.of(a, b), column(0));
		assertEquals(TreeTableModel.class, table.getColumnClass(0));
		assertEquals("Value", table.getColumnName(1));

		// Expanding a adds a1 and a2 below it but not a2x, because a2 itself stays collapsed.
		table.getTree().expandPath(new TreePath(new Object[] {root, a}));
		assertEquals(List.of(a, a1, a2, b), column(0));
		assertEquals(List.of("value of a", "value of a1", "value of a2", "value of b"), column(1));

		// Collapsing a removes its children again, leaving the same two rows as before.
		table.getTree().collapsePath(new TreePath(new Object[] {root, a}));
		assertEquals(List.of(a, b), column(0));
	}
}
