package com.xk72.charles.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CharlesFrameTest {

    @Test
    void startOpensMainWindow(@TempDir Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        CharlesFrame.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> { });
        CharlesFrame frame = CharlesFrame.getInstance();
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(frame.isShowing());
            assertTrue(frame.getTitle().endsWith(" 1.0"), frame.getTitle());
            assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
            frame.dispose();
        });
    }
}
