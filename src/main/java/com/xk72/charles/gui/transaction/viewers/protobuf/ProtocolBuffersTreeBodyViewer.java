/*
 * Shows parsed protobuf messages as a tree table that is built anew each time a view is made, with
 * the transaction's popup menu attached. createModel is the only place the model is made, so
 * overriding it changes the tree's nodes without touching the table setup.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.tree.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.utils.TableUtils;
import com.xk72.charles.gui.utils.TreeExpansion;
import com.xk72.charles.model.Transaction;
import com.xk72.protobuf.MessageContext;

/**
 * The "Protobuf" tab: the decoded messages as a tree of fields with their types and values.
 */
public class ProtocolBuffersTreeBodyViewer extends AbstractProtocolBuffersViewer {

    @Override
    public String getTitle() {
        return "Protobuf";
    }

    @Override
    protected ViewContent buildViewer(ProtobufParseResult pbMessage, Transaction transaction) {
        JTreeTable treeTable = new JTreeTable(createModel(pbMessage));
        // The model's root is a blank holder, so it is hidden, and root handles let each top-level
        // message be expanded.
        treeTable.getTree().setRootVisible(false);
        treeTable.getTree().setShowsRootHandles(true);
        treeTable.getTree().setCellRenderer(new CharlesTreeCellRenderer());
        // The popup menu is bound to the transaction this view was built for.
        treeTable.addMouseListener(new PopupMenuMouseHandler(new TransactionViewerPopupMenu(transaction)));
        TableUtils.styleTable(treeTable);
        TreeExpansion.expandFirstLevel(treeTable.getTree());
        return new ViewContent(treeTable);
    }

    /**
     * The model of the table; an editor gives one whose values can be edited.
     */
    protected MessageTreeTableModel createModel(ProtobufParseResult pbMessage) {
        // Every node is built with viewValues true; the registry that parsed the body is also the
        // one the context uses to resolve Any payloads.
        return new MessageTreeTableModel(new MessageContext(pbMessage.getRegistry()), pbMessage.getMessages(), true);
    }
}
