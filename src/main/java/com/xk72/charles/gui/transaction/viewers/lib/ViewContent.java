/*
 * Bundles a main component with optional row and column headers for the scroll-pane viewer;
 * showContent calls beforeShow, installs the three components, then calls afterShow.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import java.awt.Component;

public class ViewContent {

    private final Component view;
    private final Component rowHeader;
    private final Component columnHeader;

    /**
     * Missing headers are null, which showContent passes on to clear any header left from earlier
     * content.
     */
    public ViewContent(Component view) {
        this(view, null);
    }

    public ViewContent(Component view, Component rowHeader) {
        this(view, rowHeader, null);
    }

    public ViewContent(Component view, Component rowHeader, Component columnHeader) {
        this.view = view;
        this.rowHeader = rowHeader;
        this.columnHeader = columnHeader;
    }

    public final Component getView() {
        return view;
    }

    public final Component getRowHeader() {
        return rowHeader;
    }

    public final Component getColumnHeader() {
        return columnHeader;
    }

    /**
     * Hooks that do nothing here; subclasses override them to act just before and just after the
     * components are installed.
     */
    public void beforeShow() {
    }

    public void afterShow() {
    }
}
