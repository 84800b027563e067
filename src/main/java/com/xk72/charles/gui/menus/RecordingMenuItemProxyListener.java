package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Told of the traffic through the proxy: when a request starts and the recording item does not
 * show the frame's recording state, the item is brought in step.
 */
final class RecordingMenuItemProxyListener extends ProxyAdapter {

    private final JMenuItem item;
    private final CharlesFrame frame;

    RecordingMenuItemProxyListener(JMenuItem item, CharlesFrame frame) {
        this.item = item;
        this.frame = frame;
    }

    @Override
    public void requestStarted(ProxyEvent event) {
        boolean recording = frame.isRecording();
        if (!item.isEnabled() || !item.getText().equals(recording ? "Stop Recording" : "Start Recording")) {
            SwingUtilities.invokeLater(() -> RecordingMenuItemUpdater.showRecording(item, frame.isRecording()));
        }
    }
}
