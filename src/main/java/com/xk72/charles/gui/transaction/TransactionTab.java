/*
 * Shows one side of a transaction either as a vertical split, with the header viewer over the body
 * viewer, or as a single combined viewer that holds both sets of tabs. The header and body viewers
 * are made in the constructor and kept. The combined viewer is made the first time combined mode
 * is chosen and is then reused. showTransaction feeds only the layout that is current, and
 * setCombined itself never redisplays, so after a switch the content appears once showTransaction
 * runs again.
 */
package com.xk72.charles.gui.transaction;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.general.TransactionView;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionTabViewer;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JSplitPane;

/**
 * The Request or the Response tab of a transaction: the viewers of the header above those of the
 * body, or all of them in one set of tabs when combined.
 */
public class TransactionTab extends TransactionView {

    private final int flags;
    private final TransactionViewer headerViewer;
    private final TransactionViewer bodyViewer;
    private TransactionViewer combinedViewer;
    private boolean combined;
    private Transaction transaction;

    /**
     * @param flags 1 for the request, 2 for the response
     */
    public TransactionTab(int flags, boolean combined) {
        this.flags = flags;
        headerViewer = new TransactionViewer(flags, TransactionViewer.createHeaderViewers());
        bodyViewer = new TransactionViewer(flags, TransactionViewer.createBodyViewers());
        // Stores the opposite value so that the equality guard in setCombined cannot return early,
        // which makes the first layout always get built.
        this.combined = !combined;
        setCombined(combined);
    }

    @Override
    public String getTitle() {
        // Only bit 1 selects the request side: flags 3 gives "Request", while 2 or 0 gives
        // "Response".
        return (flags & 1) != 0 ? "Request" : "Response";
    }

    public void setCombined(boolean combined) {
        if (combined == this.combined) {
            return;
        }
        this.combined = combined;
        // Removes the previous layout's components; the viewer objects stay in their fields, so
        // switching back reuses them.
        removeAll();
        if (combined) {
            if (combinedViewer == null) {
                // The combined viewer gets its own list from a second call of the factories,
                // header viewers first, then body viewers.
                List<AbstractTransactionTabViewer> viewers = new ArrayList<>(TransactionViewer.createHeaderViewers());
                viewers.addAll(TransactionViewer.createBodyViewers());
                combinedViewer = new TransactionViewer(flags, viewers);
            }
            add(combinedViewer.getComponent(), BorderLayout.CENTER);
        } else {
            JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, headerViewer.getComponent(), bodyViewer.getComponent());
            // With 0.4, the header pane takes 40% of any extra height when the split is resized.
            split.setResizeWeight(0.4);
            split.setBorder(null);
            add(split, BorderLayout.CENTER);
        }
        // The children were replaced, possibly while the panel is showing, so layout and painting
        // must be redone.
        revalidate();
        repaint();
    }

    public boolean isCombined() {
        return combined;
    }

    @Override
    public void showTransaction(Transaction t) {
        transaction = t;
        if (combined) {
            combinedViewer.display(t);
        } else {
            headerViewer.display(t);
            bodyViewer.display(t);
        }
    }

    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * The viewer tabs: the combined set, or the header set then the body set.
     */
    public TransactionViewer[] getViewers() {
        // The array order is the search order that selectHit uses.
        return combined ? new TransactionViewer[] { combinedViewer } : new TransactionViewer[] { headerViewer, bodyViewer };
    }

    public void selectHit(ModelNodeHit hit) {
        for (TransactionViewer viewer : getViewers()) {
            // Stops at the first viewer that accepts the hit, so in split mode the header viewer
            // is tried before the body viewer.
            if (viewer.selectHit(hit)) {
                return;
            }
        }
    }

    @Override
    public void clear() {
        transaction = null;
        // All viewers are cleared, including hidden ones, so a later mode switch shows no stale
        // content; the combined viewer is null until combined mode has been chosen once.
        headerViewer.clear();
        bodyViewer.clear();
        if (combinedViewer != null) {
            combinedViewer.clear();
        }
    }
}
