package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.utils.TableUtils;

/**
 * The authentication tree table, which fits its columns before each layout.
 */
class AuthenticationViewerClosure extends JTreeTable {

    final AuthenticationViewer owner;

    AuthenticationViewerClosure(AuthenticationViewer owner, DefaultTreeTableModel model) {
        super(model);
        this.owner = owner;
    }

    @Override
    public void doLayout() {
        TableUtils.fitColumnWidths(this);
        super.doLayout();
    }
}
