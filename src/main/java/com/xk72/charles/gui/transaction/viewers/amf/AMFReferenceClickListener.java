/*
 * Mouse handling for AMF tree tables. A popup trigger on either press or release opens the
 * transaction's popup menu, because Swing platforms raise the trigger on different events. A
 * double-click in column 2 shows that cell's value in a popup. A double-click in column 1 follows
 * an AMF reference to the node of its source, expanding, selecting and scrolling to it, or shows
 * an error when the source or its node cannot be found.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AMFReference;
import com.xk72.amf.AMFValue;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.table.PopupTableCellViewer;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.lib.ValueNode;
import com.xk72.charles.model.Transaction;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

public final class AMFReferenceClickListener extends MouseAdapter {
    /**
     * Must be the model behind the clicked table, because the paths it finds are applied to that
     * table's tree.
     */
    private final AMFTreeModel treeModel;
    private final Transaction transaction;

    public AMFReferenceClickListener(AMFTreeModel tm, Transaction transaction) {
        this.treeModel = tm;
        this.transaction = transaction;
    }

    @Override
    public final void mousePressed(MouseEvent mouseEvent) {
        if (mouseEvent.isPopupTrigger()) {
            new TransactionViewerPopupMenu(this.transaction).show(mouseEvent);
        }
    }

    @Override
    public final void mouseReleased(MouseEvent mouseEvent) {
        if (mouseEvent.isPopupTrigger()) {
            new TransactionViewerPopupMenu(this.transaction).show(mouseEvent);
        }
    }

    // double-click on a reference jumps to the node it refers to
    @Override
    public final void mouseClicked(MouseEvent mouseEvent) {
        // The source is cast to JTreeTable, so this listener must only be added to tree tables.
        JTreeTable treeTable = (JTreeTable) mouseEvent.getSource();
        int col;
        if (mouseEvent.getClickCount() == 2) {
            Point point = mouseEvent.getPoint();
            int row = treeTable.rowAtPoint(point);
            // On a double-click, column 2 opens the cell value in a popup and column 1 follows
            // references; a click below the last row is on no row.
            if (row < 0) {
                return;
            } else if ((col = treeTable.columnAtPoint(point)) == 2) {
                PopupTableCellViewer.showValue(treeTable.getValueAt(row, col), point, treeTable);
            } else if (col == 1) {
                Object obj;
                // The reference is read from column 0, the tree column, whichever column was
                // clicked; a ValueNode wrapper is unwrapped to its value first.
                if ((obj = treeTable.getValueAt(row, 0)) instanceof ValueNode) {
                    obj = ((ValueNode) obj).getValue();
                }
                // Values that are not references are ignored without any message.
                if (obj instanceof AMFReference) {
                    AMFValue amfValue = null;
                    if ((amfValue = ((AMFReference) obj).getSource()) != null) {
                        TreePath path;
                        if ((path = this.treeModel.findPath(amfValue)) != null) {
                            // Only the parent is expanded, so the target row becomes visible
                            // without opening the target itself.
                            treeTable.getTree().expandPath(path.getParentPath());
                            treeTable.getTree().setSelectionPath(path);
                            // Bounds are read after the expand and select, when the target row is
                            // visible.
                            treeTable.scrollRectToVisible(treeTable.getTree().getPathBounds(path));
                        } else {
                            // The reference has a source, but no node holding it was found under
                            // the model's root.
                            CharlesContext.getInstance().error("Failed to find reference source for this node");
                        }
                    } else {
                        CharlesContext.getInstance().error("This reference has no source");
                    }
                }
            }
        }
    }
}
