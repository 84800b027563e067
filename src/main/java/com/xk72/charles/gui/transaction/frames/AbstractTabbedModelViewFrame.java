package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.session.nodelist.NodeSelectionListener;
import com.xk72.charles.gui.transaction.general.OverviewView;
import com.xk72.charles.gui.transaction.general.TransactionView;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A view frame of tabs: the overview first, then the frame's own. Each tab that is a
 * TransactionView is handed what the frame shows, and any change of tab shows it again.
 */
public abstract class AbstractTabbedModelViewFrame extends AutoRefreshViewFrame {

    protected final JTabbedPane tabs = new JTabbedPane();
    /**
     * The frame's own view, given by setContent.
     */
    protected TransactionView contentView;
    /**
     * The Overview tab: the content when it is an overview, else one of the frame's nodes.
     */
    protected TransactionView overviewView;
    /**
     * The Summary tab of several transactions, where a frame has one; null otherwise.
     */
    protected TransactionView detailView;
    protected Action overviewAction;
    protected Action summaryAction;
    protected Action reloadAction;
    private JPanel panel;
    private String title;

    public AbstractTabbedModelViewFrame(NodeSelectionListener session) {
        super(session);
    }

    protected void setContent(TransactionView view) {
        contentView = view;
    }

    /**
     * Makes the View menu's actions: Overview, Summary (enabled while there is a summary tab) and
     * Refresh.
     */
    protected void initActions() {
        overviewAction = new SelectOverviewAction(this, "Overview");
        summaryAction = new SelectDetailAction(this, "Summary");
        // Read once: set detailView before initActions, or Summary stays disabled.
        summaryAction.setEnabled(detailView != null);
        reloadAction = new AbstractAction("Refresh") {
            @Override
            public void actionPerformed(ActionEvent e) {
                reload();
            }
        };
    }

    /**
     * Puts the overview first and the content after the tabs there are, then follows tab changes.
     */
    protected void initLayout() {
        // A content view that is an overview serves as the Overview tab itself, so it isn't added
        // twice.
        overviewView = contentView instanceof OverviewView ? contentView : new OverviewView();
        // Inserted at index 0 so it comes before any tabs added earlier.
        tabs.insertTab(overviewView.getTitle(), null, overviewView.getComponent(), null, 0);
        if (contentView != overviewView) {
            tabs.addTab(contentView.getTitle(), contentView.getComponent());
        }
        // The listener is added after this, so the first selection doesn't trigger a reshow.
        tabs.setSelectedIndex(0);
        tabs.addChangeListener(new TabChangeListener(this));
    }

    @Override
    public Component createComponent() {
        // Built once; later calls return the same panel, so the tabs never get a second parent.
        if (panel == null) {
            panel = new JPanel(new BorderLayout());
            panel.add(tabs, BorderLayout.CENTER);
        }
        return panel;
    }

    protected void setTitle(String title) {
        this.title = title;
    }

    /**
     * What the frame shows, e.g. a URL or "3 requests".
     */
    public String getTitle() {
        return title;
    }

    /**
     * Hands the nodes to every tab.
     */
    protected void setNodes(ModelNode[] nodes) {
        // Only tabs that are themselves TransactionView components get the nodes; others are
        // skipped.
        for (Component c : tabs.getComponents()) {
            if (c instanceof TransactionView) {
                ((TransactionView) c).setNodes(nodes);
            }
        }
    }

    /**
     * Hands the one transaction to every tab.
     */
    protected void showTransaction(Transaction t) {
        // Only tabs that are themselves TransactionView components get the transaction; others are
        // skipped.
        for (Component c : tabs.getComponents()) {
            if (c instanceof TransactionView) {
                ((TransactionView) c).showTransaction(t);
            }
        }
    }

    @Override
    public void clear() {
        // The frame is cleared first, then every view tab.
        super.clear();
        for (Component c : tabs.getComponents()) {
            if (c instanceof TransactionView) {
                ((TransactionView) c).clear();
            }
        }
    }
}
