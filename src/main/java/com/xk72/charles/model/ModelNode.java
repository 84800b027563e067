package com.xk72.charles.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A node of the session tree. The node itself is the lock that guards its children.
 */
public abstract class ModelNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private ModelNode parent;
    private final List<ModelNode> children = new ArrayList<>();
    private transient List<ModelListener> listeners;

    public abstract void accept(ModelVisitor visitor);

    public ModelNode getParent() {
        return parent;
    }

    public List<ModelNode> getChildren() {
        return children;
    }

    public void addChild(ModelNode child) {
        synchronized (this) {
            child.parent = this;
            children.add(child);
        }
        fireModelListenerChildAdded(new ModelEvent(this));
    }

    public void removeChild(ModelNode child) {
        synchronized (this) {
            if (!children.remove(child)) {
                return;
            }
            child.parent = null;
        }
        fireModelListenerChildRemoved(new ModelEvent(this));
    }

    /**
     * Sorts the children into chronological order, and their children too if recursive.
     */
    public void sortChildren(boolean recursive) {
        sortChildren(new EarliestStartTimeComparator(), recursive);
    }

    @SuppressWarnings("unchecked")
    private synchronized void sortChildren(Comparator comparator, boolean recursive) {
        Collections.sort(children, comparator);
        if (recursive) {
            for (ModelNode child : children) {
                child.sortChildren(comparator, true);
            }
        }
    }

    /**
     * The earliest start time of the transactions below this node, or null if there are none.
     */
    public synchronized Date getEarliestStartTime() {
        Date earliest = null;
        for (ModelNode child : children) {
            Date d = child.getEarliestStartTime();
            if (d != null && (earliest == null || d.before(earliest))) {
                earliest = d;
            }
        }
        return earliest;
    }

    public abstract String toUrlString();

    public void addModelListener(ModelListener listener) {
        synchronized (this) {
            if (listeners == null) {
                listeners = new ArrayList<>();
            }
            listeners.add(listener);
        }
    }

    public synchronized void removeModelListener(ModelListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    protected void fireModelListenerChildAdded(ModelEvent e) {
        for (ModelListener listener : listenersCopy()) {
            listener.modelChildAdded(e);
        }
    }

    protected void fireModelListenerChildRemoved(ModelEvent e) {
        for (ModelListener listener : listenersCopy()) {
            listener.modelChildRemoved(e);
        }
    }

    protected void fireModelListenerModelChanged(ModelEvent e) {
        for (ModelListener listener : listenersCopy()) {
            listener.modelChanged(e);
        }
    }

    private synchronized List<ModelListener> listenersCopy() {
        return listeners != null ? new ArrayList<>(listeners) : Collections.emptyList();
    }
}
