package com.xk72.charles.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the session tree. The node itself is the lock that guards its children.
 */
public abstract class ModelNode implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Parent is not transient, so serializing a node also writes its ancestors.
     */
    private ModelNode parent;
    private final List<ModelNode> children = new ArrayList<>();
    /**
     * Listeners and properties are not serialized and are null after reading a node back. Every
     * method here treats null as empty.
     */
    private transient List<ModelListener> listeners;
    private transient List<ModelDescendantListener> descendantListeners;
    private transient Map<String, Object> properties;

    public abstract void accept(ModelVisitor visitor);

    public ModelNode getParent() {
        return parent;
    }

    /**
     * This is the live list. Code that walks it should hold this node's lock, as findOrAdd does.
     */
    public List<ModelNode> getChildren() {
        return children;
    }

    public void addChild(ModelNode child) {
        synchronized (this) {
            // Only this node's list gains the child. An earlier parent's list is left as it was.
            child.parent = this;
            children.add(child);
        }
        // Listeners are called after the lock is released, so they never run while it is held.
        fireModelListenerChildAdded(new ModelEvent(this, child));
        fireModelDescendant(child, true);
    }

    public void removeChild(ModelNode child) {
        synchronized (this) {
            // A node that is not a child is ignored, and no events are fired for it.
            if (!children.remove(child)) {
                return;
            }
            child.parent = null;
        }
        fireModelListenerChildRemoved(new ModelEvent(this, child));
        fireModelDescendant(child, false);
    }

    /**
     * Takes this node, with all below it, out of its parent.
     */
    public void remove() {
        // The parent is read once into a local, so the null check and the call use the same node.
        ModelNode p = parent;
        if (p != null) {
            p.removeChild(this);
        }
    }

    /**
     * A value that the program keeps with the node while it runs, such as its highlight colour.
     */
    public synchronized Object getProperty(String key) {
        return properties != null ? properties.get(key) : null;
    }

    public synchronized void putProperty(String key, Object value) {
        if (properties == null) {
            properties = new HashMap<>();
        }
        properties.put(key, value);
    }

    /**
     * Puts the value, and when fire is true tells the node's listeners that it changed, so that
     * views of it show it again.
     */
    public void putProperty(String key, Object value, boolean fire) {
        putProperty(key, value);
        if (fire) {
            fireModelListenerModelChanged(new ModelEvent(this));
        }
    }

    /**
     * Sorts the children into chronological order, and their children too if recursive.
     */
    public void sortChildren(boolean recursive) {
        sortChildren(new EarliestStartTimeComparator(), recursive);
    }

    @SuppressWarnings("unchecked")
    private synchronized void sortChildren(Comparator comparator, boolean recursive) {
        // The children's locks are taken while this node's is held, always parent before child.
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
        // Transaction returns its own start time, so the recursion ends at transactions.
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
        // The loop runs over a copy taken under the lock, so a listener can add or remove
        // listeners while it is being called.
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
        // A change reaches the descendant listeners of the ancestors only, not those of the
        // changed node itself.
        for (ModelNode n = parent; n != null; n = n.parent) {
            for (ModelDescendantListener listener : n.descendantListenersCopy()) {
                listener.modelDescendantChanged(e);
            }
        }
    }

    public synchronized void addModelDescendantListener(ModelDescendantListener listener) {
        if (descendantListeners == null) {
            descendantListeners = new ArrayList<>();
        }
        descendantListeners.add(listener);
    }

    public synchronized void removeModelDescendantListener(ModelDescendantListener listener) {
        if (descendantListeners != null) {
            descendantListeners.remove(listener);
        }
    }

    /**
     * Tells the descendant listeners of this node and of its ancestors that the subject, and each
     * node below it, was added below this node or removed from it.
     */
    private void fireModelDescendant(ModelNode subject, boolean added) {
        ModelEvent e = new ModelEvent(this, subject);
        // Adding and removing start at this node, the parent, so its own descendant listeners hear
        // of the child as well.
        for (ModelNode n = this; n != null; n = n.parent) {
            for (ModelDescendantListener listener : n.descendantListenersCopy()) {
                if (added) {
                    listener.modelDescendantAdded(e);
                } else {
                    listener.modelDescendantRemoved(e);
                }
            }
        }
        List<ModelNode> below;
        // The children are copied under the subject's lock and the recursion runs without it.
        // Every node in the subtree gets its own event, all with this node as the source. Adding a
        // Host with two Paths fires three events to each listener.
        synchronized (subject) {
            below = new ArrayList<>(subject.children);
        }
        for (ModelNode child : below) {
            fireModelDescendant(child, added);
        }
    }

    private synchronized List<ModelDescendantListener> descendantListenersCopy() {
        return descendantListeners != null ? new ArrayList<>(descendantListeners) : Collections.emptyList();
    }

    private synchronized List<ModelListener> listenersCopy() {
        return listeners != null ? new ArrayList<>(listeners) : Collections.emptyList();
    }
}
