package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.diff.DiffJTreeTable;
import com.xk72.charles.gui.utils.TableUtils;

class FitColumnsDiffTreeTable extends DiffJTreeTable {
  final DiffProtocolBuffersTreeBodyViewer owner;

  FitColumnsDiffTreeTable(final DiffProtocolBuffersTreeBodyViewer owner, TreeTableModel treeTableModel) {
    super(treeTableModel);
    this.owner = owner;
  }

  @Override
  public void doLayout() {
    TableUtils.fitColumnWidths(this);
    super.doLayout();
  }
}
