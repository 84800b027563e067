/*
 * Opens the advanced find dialog with its path preset to one model node, then shows it. A Path
 * node contributes its host, its path name and a trailing "*" wildcard. Any other node contributes
 * its toString().
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.gui.actions.CharlesAction;
import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Path;

import java.awt.event.ActionEvent;

public class FindInNodesAction extends CharlesAction {

    private final ModelNode node;
    private final AdvancedFindDialog findDialog;

    public FindInNodesAction(AdvancedFindDialog findDialog, ModelNode node) {
        super("Find In\u2026", "Find text in current node");
        this.findDialog = findDialog;
        this.node = node;
    }

    public void actionPerformed(ActionEvent e) {
        final String path;
        if (this.node instanceof Path) {
            // For example, a host rendering as "example.com" with path name "/api" gives
            // "example.com/api*".
            path = ((Path) this.node).getHost().toString() + ((Path) this.node).getPathName() + "*";
        } else {
            path = this.node.toString();
        }
        this.findDialog.setPath(path);
        this.findDialog.setVisible(true);
    }
}
