/*
 * A margin-aware table for the headers viewer that refits column widths to content on every layout
 * pass, before the superclass positions the columns, so widths follow whichever model is current.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.utils.TableUtils;

import javax.swing.table.TableModel;

import org.violetlib.vaquaclient.JTableWithMargins;

class HeadersTable extends JTableWithMargins {
    
    final HeadersViewer viewer;
    
    HeadersTable(HeadersViewer viewer, TableModel model) {
        super(model);
        this.viewer = viewer;
    }

    @Override
    public void doLayout() {
        TableUtils.fitColumnWidths(this);
        super.doLayout();
    }

}
