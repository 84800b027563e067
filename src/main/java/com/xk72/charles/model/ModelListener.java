/*
 * Receives notice when a model gains a child, loses one, or otherwise changes.
 */
package com.xk72.charles.model;

import java.util.EventListener;

public interface ModelListener extends EventListener {

    void modelChildAdded(ModelEvent e);
    
    void modelChildRemoved(ModelEvent e);
    
    void modelChanged(ModelEvent e);
    
}
