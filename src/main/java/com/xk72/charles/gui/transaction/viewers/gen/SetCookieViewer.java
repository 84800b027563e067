/*
 * Lists the cookies set by a response as a tree table. Each Set-Cookie header is parsed, written
 * back out as header text and split on semicolons; the first part's name and value make the cookie
 * row, and each later part becomes an attribute row beneath it. The tree is fully expanded, and
 * the table is stored in lastTreeTable after subclasses have had a chance to change it.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.tree.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionTabViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.utils.TableUtils;
import com.xk72.charles.gui.utils.TreeExpansion;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.util.ArrayList;
import java.util.List;

/**
 * The cookies that a response sets: one node per Set-Cookie header with its name and value, and
 * its attributes below it.
 */
public class SetCookieViewer extends AbstractTransactionTabViewer {

    /**
     * The tree table shown last.
     */
    protected JTreeTable lastTreeTable;

    @Override
    public String getTitle() {
        return "Set Cookie";
    }

    @Override
    public boolean canView(Transaction t, int flags) {
        Fields fields = AbstractTransactionViewer.getHeaderFields(t, flags);
        // Bit 1 of flags marks the request, so only the response side is offered, and only when it
        // has at least one Set-Cookie header.
        return (flags & 1) == 0 && fields != null && fields.getField("Set-Cookie") != null;
    }

    @Override
    protected ViewContent createViewer(Transaction t, int flags) {
        List<com.xk72.proxy.lib.cookies.SetCookie> cookies = new ArrayList<>();
        // One SetCookie is parsed for each Set-Cookie header value, in header order.
        for (String header : AbstractTransactionViewer.getHeaderFields(t, flags).getFieldValues("Set-Cookie")) {
            cookies.add(com.xk72.proxy.lib.cookies.SetCookie.parse(header));
        }
        JTreeTable treeTable = new CookieTreeTable(this, createCookieModel(cookies));
        // The root is hidden, so each cookie appears as a top-level row with its own expand
        // handle.
        treeTable.getTree().setRootVisible(false);
        treeTable.getTree().setShowsRootHandles(true);
        treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
        TableUtils.styleTable(treeTable);
        TreeExpansion.expandAll(treeTable.getTree());
        // Runs after styling and expansion and before the table is stored and shown, so subclass
        // changes take effect last.
        customizeTreeTable(treeTable);
        lastTreeTable = treeTable;
        return new ViewContent(treeTable);
    }

    /**
     * The model of the cookies: a row with the name and value of each, and under it a row for each
     * attribute it has.
     */
    protected TreeTableModel createCookieModel(List<com.xk72.proxy.lib.cookies.SetCookie> cookies) {
        DefaultTreeTableNode root = new DefaultTreeTableNode("Root");
        DefaultTreeTableModel model = new DefaultTreeTableModel(root);
        model.addColumn("Name");
        model.addColumn("Value");
        for (com.xk72.proxy.lib.cookies.SetCookie c : cookies) {
            // If toHeader gives "a=1; Path=/; HttpOnly", parts are "a=1", " Path=/" and "
            // HttpOnly"; part 0 is skipped because the row takes its name and value from the
            // getters.
            String[] parts = com.xk72.proxy.lib.cookies.SetCookie.toHeader(c).split(";");
            DefaultTreeTableNode cookie = new DefaultTreeTableNode(c.getName(), c.getValue());
            for (int i = 1; i < parts.length; i++) {
                // The split is at the first '=', so " Path=/" gives Path and "/", and a part
                // without '=', such as " HttpOnly", gives the name HttpOnly with an empty value.
                int aeq = parts[i].indexOf('=');
                cookie.add(new DefaultTreeTableNode(aeq >= 0 ? parts[i].substring(0, aeq).trim() : parts[i].trim(),
                        aeq >= 0 ? parts[i].substring(aeq + 1).trim() : ""));
            }
            root.add(cookie);
        }
        return model;
    }

    /**
     * Sets up the tree table before it is shown: for subclasses.
     */
    protected void customizeTreeTable(JTreeTable table) {
    }

    static class CookieTreeTable extends JTreeTable {

        final SetCookieViewer owner;

        CookieTreeTable(SetCookieViewer owner, com.xk72.charles.gui.lib.treetable.TreeTableModel model) {
            super(model);
            this.owner = owner;
        }

        @Override
        public void doLayout() {
            // Columns are refitted to their content before each layout, so long cookie values
            // widen the Value column.
            TableUtils.fitColumnWidths(this);
            super.doLayout();
        }

    }
}
