package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.tree.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.iDer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.transaction.viewers.lib.tfwl;
import com.xk72.charles.gui.transaction.viewers.lib.zWlo;
import com.xk72.charles.gui.utils.TableUtils;
import com.xk72.charles.gui.utils.TreeExpansion;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

/**
 * The cookies that a response sets: one node per Set-Cookie header with its name and value, and
 * its attributes below it.
 */
public class SetCookieViewer extends tfwl {

    @Override
    public String getTitle() {
        return "Set Cookie";
    }

    @Override
    public boolean canView(Transaction t, int flags) {
        Fields fields = zWlo.XsLc(t, flags);
        return (flags & 1) == 0 && fields != null && fields.getField("Set-Cookie") != null;
    }

    @Override
    protected ViewContent createViewer(Transaction t, int flags) {
        DefaultTreeTableNode root = new DefaultTreeTableNode("Root");
        iDer model = new iDer(root);
        model.wHZk("Name");
        model.wHZk("Value");
        for (String header : zWlo.XsLc(t, flags).getFieldValues("Set-Cookie")) {
            String[] parts = header.split(";");
            int eq = parts[0].indexOf('=');
            DefaultTreeTableNode cookie = new DefaultTreeTableNode(eq >= 0 ? parts[0].substring(0, eq).trim() : parts[0].trim(),
                    eq >= 0 ? parts[0].substring(eq + 1).trim() : "");
            for (int i = 1; i < parts.length; i++) {
                int aeq = parts[i].indexOf('=');
                cookie.add(new DefaultTreeTableNode(aeq >= 0 ? parts[i].substring(0, aeq).trim() : parts[i].trim(),
                        aeq >= 0 ? parts[i].substring(aeq + 1).trim() : ""));
            }
            root.add(cookie);
        }
        JTreeTable treeTable = new SetCookieViewerClosure(this, model);
        treeTable.getTree().setRootVisible(false);
        treeTable.getTree().setShowsRootHandles(true);
        treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        TableUtils.styleTable(treeTable);
        TreeExpansion.expandAll(treeTable.getTree());
        return new ViewContent(treeTable);
    }
}
