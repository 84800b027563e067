/*
 * Shows an AMF remoting exchange as an expandable tree table. canView checks the AMF type with
 * flag 1 and, when a response header exists, with flag 2. createViewer decodes the request, then
 * the response with the same decode context, and builds a method list and a tree model from both.
 * It then expands the tree, hooks up reference-following clicks, styles the table and wraps it in
 * view content; decode errors become error content.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AMFDecodeContext;
import com.xk72.amf.AMFMessage;
import com.xk72.amf.rpc.AMFRPC;
import com.xk72.amf.rpc.AMFRPC.AMFMethodList;
import com.xk72.charles.gui.lib.tree.CharlesTreeCellRenderer;
import com.xk72.charles.gui.lib.tree.TreeExpansionHandler;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.utils.TableUtils;
import com.xk72.charles.model.Transaction;

import java.io.EOFException;
import java.io.IOException;

public class AMFRPCViewer extends AMFContentViewer {
    private JTreeTable treeTable;

    @Override
    public final String getTitle() {
        return "AMF RPC";
    }

    @Override
    public final boolean canView(Transaction transaction, int i) {
        // The int argument is ignored. Flag 1 is always checked, and flag 2 only when there is a
        // response header, so a transaction with no response header passes on flag 1 alone.
        if (super.canView(transaction, 1) && (transaction.getResponseHeader() == null || super.canView(transaction, 2))) {
            return true;
        }
        return false;
    }

    @Override
    public final ViewContent createViewer(Transaction transaction, int i) {
        try {
            byte[] decodedRequestBody = transaction.getDecodedRequestBody();
            byte[] decodedResponseBody = transaction.getDecodedResponseBody();
            // Without a request body there is nothing to decode, so no view is returned.
            if (decodedRequestBody == null) return null;
            // One context is shared by both decodes, and the response decoder also receives the
            // decoded request.
            AMFDecodeContext context = new AMFDecodeContext();
            AMFMessage request = AMFRPC.decodeRequest(decodedRequestBody, context);
            AMFMessage response;
            try {
                response = (decodedResponseBody != null) ? AMFRPC.decodeResponse(decodedResponseBody, request, context) : null;
            } catch (EOFException eof) {
                // A response body that ends early is shown as no response rather than as an error;
                // any other IOException goes to the outer catch.
                response = null;
            }

            AMFMethodList methods = AMFRPC.createMethodList(transaction, request, response);

            AMFRPCTreeModel treeTableModel = new AMFRPCTreeModel(methods);
            this.treeTable = new MethodTreeTable(this, treeTableModel);
            this.treeTable.getTree().addTreeExpansionListener(new TreeExpansionHandler());
            // The root is hidden and its children get handles, so the top rows are the root's
            // children.
            this.treeTable.getTree().setRootVisible(false);
            this.treeTable.getTree().setShowsRootHandles(true);

            // Rows are walked from last to first, so rows that an expand inserts below x do not
            // shift rows still to be visited. Rows x+1 and x+2 open the first levels under each
            // row. With more than one method, the row itself is then collapsed again so each call
            // starts folded.
            int rowCount = this.treeTable.getRowCount() - 1;
            for (int x = rowCount; x >= 0; x--) {
                this.treeTable.getTree().expandRow(x);
                this.treeTable.getTree().expandRow(x + 2);
                this.treeTable.getTree().expandRow(x + 1);
                // collapse if multiple RPC calls made
                if (methods.size() > 1) this.treeTable.getTree().collapseRow(x);
            }

            this.treeTable.addMouseListener(new AMFReferenceClickListener(treeTableModel, transaction));
            this.treeTable.getTree().setCellRenderer(new CharlesTreeCellRenderer());

            TableUtils.styleTable(this.treeTable);

            return new ViewContent(this.treeTable);
        } catch (IOException e) {
            // Decode failures give the base class's error content in place of the tree.
            return errorContent(transaction, i, e);
        }
    }

    /**
     * Tree table that refits its column widths before each layout pass and keeps a link back to
     * its viewer.
     */
    static class MethodTreeTable extends JTreeTable {
        final AMFRPCViewer owner;

        MethodTreeTable(AMFRPCViewer viewer, TreeTableModel treeTableModel) {
            super(treeTableModel);
            this.owner = viewer;
        }

        @Override
        public void doLayout() {
            // Widths are set before super.doLayout so that the layout uses them.
            TableUtils.fitColumnWidths(this);
            super.doLayout();
        }
    }
}
