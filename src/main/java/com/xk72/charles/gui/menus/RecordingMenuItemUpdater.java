package com.xk72.charles.gui.menus;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;

/**
 * Keeps the recording item in step with the frame's "recording" property: it offers the opposite
 * of the state, and is enabled once the frame has told it the state.
 */
final class RecordingMenuItemUpdater implements PropertyChangeListener {

    private final JMenuItem item;

    RecordingMenuItemUpdater(JMenuItem item) {
        this.item = item;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        if ("recording".equals(e.getPropertyName())) {
            showRecording(item, Boolean.TRUE.equals(e.getNewValue()));
        }
    }

    static void showRecording(JMenuItem item, boolean recording) {
        item.setText(recording ? "Stop Recording" : "Start Recording");
        item.setEnabled(true);
    }
}
