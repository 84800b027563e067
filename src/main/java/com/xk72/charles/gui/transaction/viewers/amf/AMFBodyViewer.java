/*
 * Shows the AMF body of one side as an expandable tree table. The decoded body is read as a single
 * AMF3 value when the MIME type is exactly application/x-amf3-object, and otherwise as a remoting
 * request; each result is wrapped in an AMFTreeModel and shown in a table that refits its columns
 * on every layout.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AMFDecodeContext;
import com.xk72.amf.decoder.AMF3Reader;
import com.xk72.amf.rpc.AMFRPC;
import com.xk72.charles.gui.lib.tree.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.utils.TableUtils;
import com.xk72.charles.gui.utils.TreeExpansion;
import com.xk72.charles.model.Transaction;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The "AMF" tab: one side's body as a tree, a remoting message (application/x-amf) in the first
 * table, a single AMF3 value (application/x-amf3-object) in the second.
 */
public class AMFBodyViewer extends AMFContentViewer {

    @Override
    public String getTitle() {
        return "AMF";
    }

    @Override
    public boolean canView(Transaction transaction, int flags) {
        // Besides the checks of AMFContentViewer, the side must have a body to decode.
        return super.canView(transaction, flags) && hasBody(transaction, flags);
    }

    @Override
    protected ViewContent createViewer(Transaction transaction, int flags) {
        try {
            byte[] body = getDecodedBody(transaction, flags);
            AMFTreeModel model;
            JTreeTable treeTable;
            // The compare is exact and case-sensitive, so any other type, application/x-amf
            // included, goes to the remoting decoder.
            if ("application/x-amf3-object".equals(getContentMimeType(transaction, flags))) {
                model = new AMFTreeModel(new AMF3Reader(new AMFDecodeContext()).readValue(new DataInputStream(new ByteArrayInputStream(body))));
                treeTable = new ObjectTreeTable(this, model);
            } else {
                model = new AMFTreeModel(AMFRPC.decodeRequest(body, new AMFDecodeContext()));
                treeTable = new MessageTreeTable(this, model);
            }
            // Clicks reach a listener that holds both the model and the transaction.
            treeTable.addMouseListener(new AMFReferenceClickListener(model, transaction));
            treeTable.getTree().setCellRenderer(new CharlesTreeCellRenderer());
            TableUtils.styleTable(treeTable);
            TreeExpansion.expandFirstLevel(treeTable.getTree());
            return new ViewContent(treeTable);
        } catch (IOException e) {
            return errorContent(transaction, flags, e);
        }
    }

    static class MessageTreeTable extends JTreeTable {
        final AMFBodyViewer owner;

        MessageTreeTable(AMFBodyViewer owner, TreeTableModel treeTableModel) {
            super(treeTableModel);
            this.owner = owner;
        }

        @Override
        public void doLayout() {
            // Columns are refitted to their content before each layout, so their widths follow the
            // rows as the tree expands.
            TableUtils.fitColumnWidths(this);
            super.doLayout();
        }
    }

    static class ObjectTreeTable extends JTreeTable {
        final AMFBodyViewer owner;

        ObjectTreeTable(AMFBodyViewer owner, TreeTableModel treeTableModel) {
            super(treeTableModel);
            this.owner = owner;
        }

        @Override
        public void doLayout() {
            TableUtils.fitColumnWidths(this);
            super.doLayout();
        }
    }
}
