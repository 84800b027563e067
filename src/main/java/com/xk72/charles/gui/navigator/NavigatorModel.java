package com.xk72.charles.gui.navigator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The list behind a navigator view. It tells its listeners each time a node is added to it or
 * taken out of it.
 */
public abstract class NavigatorModel<T> {

    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified, and firing
     * needs no lock.
     */
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    protected void fireNodeAdded() {
        fireChanged();
    }

    protected void fireNodeRemoved() {
        fireChanged();
    }

    private void fireChanged() {
        // One event is shared by all listeners. It carries only the source.
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener listener : listeners) {
            listener.stateChanged(e);
        }
    }
}
