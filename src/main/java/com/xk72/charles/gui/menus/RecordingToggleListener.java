package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.CharlesFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Start/Stop Recording: flips the frame's recording switch.
 */
final class RecordingToggleListener implements ActionListener {

    private final CharlesFrame frame;

    RecordingToggleListener(CharlesFrame frame) {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        frame.setRecording(!frame.isRecording());
    }
}
