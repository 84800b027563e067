/*
 * Keeps a view frame in step with the model nodes it shows. Setting a value moves this frame's
 * model and descendant listeners from the old node or node array to the new one. Every model event
 * then goes to scheduleRefresh. scheduleRefresh and RefreshTask share the running, queued and
 * dirty flags under the frame's lock. A burst of events therefore posts at most one RefreshTask to
 * the Swing event thread, and events that arrive during a reload cause one more reload afterwards.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.session.nodelist.NodeSelectionListener;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelListener;
import com.xk72.charles.model.ModelNode;

import javax.swing.SwingUtilities;

public abstract class AutoRefreshViewFrame extends DelayedViewSwitcher implements ModelListener, ModelDescendantListener {
    protected NodeSelectionListener session;
    /**
     * True only while a RefreshTask is inside reload; read and written under the frame's lock.
     */
    boolean running;
    /**
     * True from the moment a RefreshTask is posted until it finishes without reposting itself, so
     * further events do not post another task.
     */
    boolean queued;
    /**
     * Set when an event arrives during a running reload; RefreshTask then posts itself once more.
     */
    boolean dirty;

    public AutoRefreshViewFrame(NodeSelectionListener session) {
        this.session = session;
    }

    @Override
    protected final void setCurrentValue(Object value) {
        Object currentValue;
        // Detach from the old value first, whether it is one node or an array, so the frame stops
        // hearing about nodes it no longer shows.
        if ((currentValue = this.getCurrentValue()) != null) {
            if (currentValue instanceof ModelNode[]) {
                removeListeners((ModelNode[]) currentValue);
            } else {
                ((ModelNode) currentValue).removeModelListener(this);
                ((ModelNode) currentValue).removeModelDescendantListener(this);
            }
        }
        if (value != null) {
            if (value instanceof ModelNode[]) {
                // Removing before adding means a node that already had this frame as a listener is
                // not left with it twice.
                removeListeners((ModelNode[]) value);
                for (ModelNode modelNode : (ModelNode[]) value) {
                    modelNode.addModelListener(this);
                    modelNode.addModelDescendantListener(this);
                }
            } else {
                ((ModelNode) value).removeModelListener(this);
                ((ModelNode) value).removeModelDescendantListener(this);
                ((ModelNode) value).addModelListener(this);
                ((ModelNode) value).addModelDescendantListener(this);
            }
        }

        super.setCurrentValue(value);
    }

    private void removeListeners(ModelNode[] nodes) {
        for (ModelNode modelNode : nodes) {
            modelNode.removeModelListener(this);
            modelNode.removeModelDescendantListener(this);
        }
    }

    /**
     * Synchronized because model events can fire on any thread. If no task is queued, one is
     * posted. If a task is queued and reloading, dirty asks it to run again. If a task is queued
     * but not yet started, nothing is needed, because that pending reload will read the new state.
     */
    private synchronized void scheduleRefresh() {
        if (!queued) {
            queued = true;
            SwingUtilities.invokeLater(new RefreshTask(this));
            return;
        }
        if (running) {
            dirty = true;
        }
    }

    @Override
    public void modelChanged(ModelEvent e) {
        scheduleRefresh();
    }

    @Override
    public void modelChildAdded(ModelEvent e) {
        scheduleRefresh();
    }

    @Override
    public void modelChildRemoved(ModelEvent e) {
        scheduleRefresh();
    }

    @Override
    public void modelDescendantAdded(ModelEvent e) {
        scheduleRefresh();
    }

    @Override
    public void modelDescendantChanged(ModelEvent e) {
        scheduleRefresh();
    }

    @Override
    public void modelDescendantRemoved(ModelEvent e) {
        scheduleRefresh();
    }
}
