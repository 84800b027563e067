package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;

/**
 * One kind of viewer a person can choose for a body.
 */
public class ViewerOption {

    private final ViewerContentType type;

    public ViewerOption(ViewerContentType type) {
        this.type = type;
    }

    public ViewerContentType getType() {
        return type;
    }

    @Override
    public String toString() {
        // The option shows the title of its type, as its enum constant gives it.
        return type.toString();
    }
}
