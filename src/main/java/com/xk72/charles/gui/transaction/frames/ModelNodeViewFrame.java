/*
 * Tabbed frame for one or more selected model nodes. The subclass supplies the content view, and
 * the constructor adds a summary tab as the detail view, plus a chart tab. applyValue accepts one
 * node or an array, titles the frame from the node or the count, and always passes an array to
 * setNodes. The View menu gets overview, summary and reload on shortcut keys 1 to 3.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.nodelist.NodeSelectionListener;
import com.xk72.charles.gui.transaction.chart.ChartView;
import com.xk72.charles.gui.transaction.chart.SummaryView;
import com.xk72.charles.gui.transaction.general.TransactionView;
import com.xk72.charles.model.ModelNode;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public abstract class ModelNodeViewFrame extends AbstractTabbedModelViewFrame {
    public ModelNodeViewFrame(NodeSelectionListener session) {
        super(session);
        setContent(createContent());
        // several nodes also get a summary of their content types and a chart of their traffic
        detailView = new SummaryView();
        initActions();
        initLayout();
        tabs.addTab(detailView.getTitle(), detailView.getComponent());
        TransactionView chartView = new ChartView();
        tabs.addTab(chartView.getTitle(), chartView.getComponent());
    }

    protected abstract TransactionView createContent();

    @Override
    protected final void applyValue(Object value) {
        if (value instanceof ModelNode[]) {
            ModelNode[] nodes;
            // Example: a single node titles the frame with that node's text, while three nodes
            // give "3 requests".
            if ((nodes = (ModelNode[]) value).length == 1) {
                setTitle(nodes[0].toString());
            } else {
                setTitle(nodes.length + " requests");
            }
            setNodes(nodes);
        } else {
            // A bare node is wrapped so that setNodes always receives an array.
            setTitle(value.toString());
            setNodes(new ModelNode[]{(ModelNode) value});
        }
    }

    @Override
    protected final void addMenuItems(ViewMenu viewMenu) {
        // The modifier is the platform's menu shortcut key, combined with 1, 2 or 3.
        viewMenu.add(overviewAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        viewMenu.add(summaryAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        viewMenu.add(reloadAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
    }
}
