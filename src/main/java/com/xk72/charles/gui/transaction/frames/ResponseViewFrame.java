/*
 * Node view frame whose content tab is a ResponseView; the other tabs, the titles and the menu
 * items come from ModelNodeViewFrame.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.session.nodelist.NodeSelectionListener;
import com.xk72.charles.gui.transaction.general.ResponseView;
import com.xk72.charles.gui.transaction.general.TransactionView;

public class ResponseViewFrame extends ModelNodeViewFrame {
    public ResponseViewFrame(NodeSelectionListener session) {
        super(session);
    }

    @Override
    protected final TransactionView createContent() {
        return new ResponseView();
    }
}
