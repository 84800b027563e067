package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.beans.PropertyVetoException;

/**
 * A document shown in a window or tab: it has a title, can be selected and closed (either may be
 * vetoed), and names the component that takes the focus.
 */
public interface Titled {

    String getTitle();

    /**
     * Throws PropertyVetoException when the document refuses, in which case it stays open.
     */
    void setClosed(boolean closed) throws PropertyVetoException;

    void setSelected(boolean selected) throws PropertyVetoException;

    Component getComponent();

    Component getInitialFocusComponent();
}
