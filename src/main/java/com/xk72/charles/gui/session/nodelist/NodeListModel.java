/*
 * Keeps a sorted flat list of the session's TimedLocatable nodes for a navigator view, and listens
 * to the session for descendant adds, removes and changes. Each event is deferred to the Swing
 * event thread through AddNodeTask, RemoveNodeTask or NodeChangedTask. Subclasses turn
 * rowInserted, rowRemoved and rowChanged into view updates. An optional filter and an optional
 * maximum size decide which nodes stay, and when the maximum is exceeded the first nodes in sort
 * order are dropped.
 */
package com.xk72.charles.gui.session.nodelist;

import com.xk72.charles.gui.navigator.NavigatorModel;
import com.xk72.charles.lib.SortedArrayList;
import com.xk72.charles.model.FilteredWriter;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.TimedLocatable;

import javax.swing.SwingUtilities;

public abstract class NodeListModel extends NavigatorModel<ModelNode> implements ModelDescendantListener {

    /**
     * Ordered by TransactionFirstComparator. Row numbers passed to subclasses are indexes into
     * this list.
     */
    protected SortedArrayList<ModelNode> nodes;
    private final NodeSelectionListener listener;
    private FilteredWriter filter;
    private final Session session;
    private int maxNodes;
    /**
     * Set only while addNode runs.
     */
    private boolean updating;

    public NodeListModel(Session session, NodeSelectionListener listener) {
        this.session = session;
        this.listener = listener;
        this.nodes = new SortedArrayList<ModelNode>(new TransactionFirstComparator());
        // The listener is registered and initialize() is called before the initial scan, so
        // subclasses are set up before any row is inserted.
        session.addModelDescendantListener(this);
        initialize();
        addDescendants(session);
    }

    protected abstract void initialize();

    public final Session getSession() {
        return this.session;
    }

    private void addDescendants(ModelNode parent) {
        // A TimedLocatable node becomes one entry and its children are not scanned. Any other node
        // is descended into.
        if (parent instanceof TimedLocatable) {
            addNode(parent);
        } else {
            // Synchronize on the parent while iterating its children
            synchronized (parent) {
                for (ModelNode child : parent.getChildren()) {
                    addDescendants(child);
                }
            }
        }
    }

    final synchronized void addNode(ModelNode node) {
        this.updating = true;
        // A node rejected by the filter is removed if it is listed. Rescanning after a filter
        // change therefore drops nodes that no longer pass.
        if (this.filter != null && !this.filter.accept(node)) {
            this.removeNode(node);
        } else {
            this.insertNode(node);
        }
        this.updating = false;
    }

    public final boolean isUpdating() {
        return this.updating;
    }

    private synchronized void insertNode(ModelNode node) {

        final int row;
        // A negative result from addSortedIfAbsent skips every notification, so rescans do not
        // report the same node twice.
        if ((row = this.nodes.addSortedIfAbsent(node)) >= 0) {
            this.rowInserted(node, row);
            // A maxNodes of zero or less means no limit. Otherwise front rows are removed until
            // the size fits; for example, with a limit of 3, inserting a fourth node removes row 0
            // once.
            if (this.maxNodes > 0) {
                while (this.nodes.size() > this.maxNodes) {
                    this.removeFirstNode();
                }
            }
            // The selection listener is called for each newly inserted node, and its boolean
            // result is ignored.
            if (this.listener != null) {
                this.listener.select(node);
            }
            fireNodeAdded();
        }
    }

    protected abstract void rowInserted(ModelNode node, int row);

    final synchronized void removeNode(ModelNode node) {
        final int row;
        // A negative result means the node was not listed, and then nothing is fired.
        if ((row = this.nodes.removeSorted(node)) >= 0) {
            this.rowRemoved(row);
            fireNodeRemoved();
        }
    }

    public final synchronized int indexOf(ModelNode node) {
        return this.nodes.indexOf(node);
    }

    public final synchronized int getNodeCount() {
        return this.nodes.size();
    }

    protected abstract void rowRemoved(int row);

    /**
     * Removes row 0, which is the first node in comparator order.
     */
    private synchronized void removeFirstNode() {
        ModelNode removed;
        if ((removed = this.nodes.remove(0)) != null) {
            this.rowRemoved(0);
            fireNodeRemoved();
        }
    }

    @Override
    public void modelDescendantAdded(ModelEvent event) {
        final ModelNode child;
        // Only TimedLocatable subjects are listed. The list update is deferred onto the Swing
        // event thread with invokeLater.
        if ((child = event.getSubject()) instanceof TimedLocatable) {
            SwingUtilities.invokeLater(new AddNodeTask(this, child));
        }
    }

    @Override
    public void modelDescendantRemoved(ModelEvent event) {
        final ModelNode descendant;
        if ((descendant = event.getSubject()) instanceof TimedLocatable) {
            SwingUtilities.invokeLater(new RemoveNodeTask(this, descendant));
        }
    }

    @Override
    public void modelDescendantChanged(ModelEvent event) {
        final ModelNode node;
        // Change events use the event source rather than the subject.
        if ((node = (ModelNode) event.getSource()) instanceof TimedLocatable) {
            SwingUtilities.invokeLater(new NodeChangedTask(this, node));
        }
    }

    protected abstract void rowChanged(int row);

    public final synchronized void setFilter(FilteredWriter filter) {
        this.filter = filter;
        // Rescans the whole session under the new filter: rejected nodes are removed and accepted
        // nodes are inserted if they are missing.
        addDescendants(this.session);
    }

    public final synchronized void setMaxNodes(int max) {
        final boolean modified;

        // Set when a positive limit is raised or removed, because nodes trimmed earlier may now
        // fit, so the session is rescanned and insertNode trims again to the new limit. For
        // example, changing from 100 to 200 rescans, while 200 to 100 or 0 to 100 only trims.
        modified = this.maxNodes > 0 && (max <= 0 || max > this.maxNodes);

        this.maxNodes = max;

        if (modified) {
            addDescendants(this.session);
        } else if (this.maxNodes > 0) {
            while (this.nodes.size() > this.maxNodes) {
                removeFirstNode();
            }
        }
    }

}
