package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;
import com.xk72.charles.gui.utils.TableUtils;

/**
 * The owner of the two side tables (FirstSideTable, SecondSideTable) of an AMF
 * comparison. No comparison window that fills them is in this build.
 */
public final class DiffAMFBodyViewer {

    /**
     * This is the table for the first side of the comparison.
     */
    static class FirstSideTable extends DiffJTreeTable {
        final DiffAMFBodyViewer owner;

        FirstSideTable(DiffAMFBodyViewer owner, TreeTableModel treeTableModel) {
            super(treeTableModel);
            this.owner = owner;
        }

        @Override
        public void doLayout() {
            // Column widths are refitted to the content before every layout pass, so the diff columns
            // follow the data.
            TableUtils.fitColumnWidths(this);
            super.doLayout();
        }
    }

    /**
     * This is the table for the second side; its layout matches FirstSideTable.
     */
    static class SecondSideTable extends DiffJTreeTable {
        final DiffAMFBodyViewer owner;

        SecondSideTable(DiffAMFBodyViewer owner, TreeTableModel treeTableModel) {
            super(treeTableModel);
            this.owner = owner;
        }

        @Override
        public void doLayout() {
            // Refits column widths to the content on every layout pass, before the diff table lays
            // itself out.
            TableUtils.fitColumnWidths(this);
            super.doLayout();
        }
    }
}
