package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;
import com.xk72.charles.gui.utils.TableUtils;

class DiffAMFBodyViewer$2 extends DiffJTreeTable {
    final DiffAMFBodyViewer owner;

    DiffAMFBodyViewer$2(DiffAMFBodyViewer owner, TreeTableModel treeTableModel) {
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
