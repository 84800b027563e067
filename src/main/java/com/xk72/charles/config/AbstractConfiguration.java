package com.xk72.charles.config;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A part of the settings that tells listeners when its properties change.
 */
public abstract class AbstractConfiguration implements Configuration {

    /**
     * Made when the first listener is added; null until then.
     */
    protected transient PropertyChangeSupport changeSupport;

    /**
     * Synchronized so that two first listeners can't each make a support object and lose one. The
     * field is transient, which XStream skips, so settings read from the file start with it null.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(listener);
    }
}
