package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;
import com.xk72.charles.gui.utils.TableUtils;

class DiffAMFBodyViewer$1 extends DiffJTreeTable {
    final DiffAMFBodyViewer owner;

    DiffAMFBodyViewer$1(DiffAMFBodyViewer owner, TreeTableModel treeTableModel) {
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
