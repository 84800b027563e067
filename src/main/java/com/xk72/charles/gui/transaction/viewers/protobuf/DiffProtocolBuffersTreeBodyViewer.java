/*
 * Two tree tables, one for each side of a protobuf comparison, each built on a tree table model
 * and holding the viewer that owns it. Both refit their column widths before every layout.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;
import com.xk72.charles.gui.utils.TableUtils;

/**
 * The owner of the two side tables (FirstSideTable, SecondSideTable) of a
 * protobuf comparison. No comparison window that fills them is in this build.
 */
public final class DiffProtocolBuffersTreeBodyViewer {

    static class FirstSideTable extends DiffJTreeTable {
        final DiffProtocolBuffersTreeBodyViewer owner;

        FirstSideTable(final DiffProtocolBuffersTreeBodyViewer owner, TreeTableModel treeTableModel) {
            super(treeTableModel);
            this.owner = owner;
        }

        @Override
        public void doLayout() {
            // Widths are fitted before the superclass lays out, so that layout uses the fitted
            // widths rather than the previous ones.
            TableUtils.fitColumnWidths(this);
            super.doLayout();
        }
    }

    static class SecondSideTable extends DiffJTreeTable {
        final DiffProtocolBuffersTreeBodyViewer owner;

        SecondSideTable(final DiffProtocolBuffersTreeBodyViewer owner, TreeTableModel treeTableModel) {
            super(treeTableModel);
            this.owner = owner;
        }

        @Override
        public void doLayout() {
            // Same order as in FirstSideTable: fit first, then lay out.
            TableUtils.fitColumnWidths(this);
            super.doLayout();
        }
    }
}
