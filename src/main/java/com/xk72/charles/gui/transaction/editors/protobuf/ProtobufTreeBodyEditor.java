/*
 * Makes the protobuf tree viewer editable. createViewer records which transaction and body index
 * are shown, and createModel swaps in an editable model while keeping the parse result to compare
 * against. buildViewer installs a cell editor on the value column. saveEdits then finishes any
 * open edit, and the model's messages are compared with those originally parsed.
 */
package com.xk72.charles.gui.transaction.editors.protobuf;

import com.google.protobuf.Message;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.transaction.viewers.protobuf.MessageTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufParseResult;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtocolBuffersTreeBodyViewer;
import com.xk72.charles.gui.utils.TableUtils;
import com.xk72.charles.model.Transaction;

import java.util.List;

/**
 * The protobuf tree table with editable values. The messages are written back only when a value
 * changed, so an unedited body keeps its bytes.
 */
public final class ProtobufTreeBodyEditor extends ProtocolBuffersTreeBodyViewer {

    private Transaction transaction;
    private int index;
    private ProtobufParseResult pbMessage;
    private ProtobufTableEditor model;
    private JTreeTable treeTable;

    @Override
    public ViewContent createViewer(final Transaction transaction, final int index) {
        this.transaction = transaction;
        this.index = index;
        // A body that can't be decoded shows no table, and so has nothing to write back.
        model = null;
        // When the superclass builds a table, createModel runs and sets model and pbMessage; if it
        // does not, model stays null.
        return super.createViewer(transaction, index);
    }

    @Override
    protected MessageTreeTableModel createModel(final ProtobufParseResult pbMessage) {
        this.pbMessage = pbMessage;
        return model = new ProtobufTableEditor(pbMessage);
    }

    @Override
    protected ViewContent buildViewer(final ProtobufParseResult pbMessage, final Transaction transaction) {
        ViewContent viewer = super.buildViewer(pbMessage, transaction);
        treeTable = (JTreeTable) viewer.getView();
        // Column 2 holds the values; only that column gets the editing cell editor.
        treeTable.getColumnModel().getColumn(2).setCellEditor(new ProtobufTableCellEditor());
        return viewer;
    }

    @Override
    public boolean saveEdits(final boolean supressErrors) {
        if (model != null) {
            // Ends any cell still being edited so that its value reaches the model before
            // getMessages reads it.
            TableUtils.stopAllCellEditing(treeTable);
            final List<Message> messages = model.getMessages();
            if (!messages.equals(pbMessage.getMessages())) {
                writeMessages(transaction, index, pbMessage, messages);
            }
        }
        // Returns true in every case, including when no table was built.
        return true;
    }
}
