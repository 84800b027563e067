package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * The splash window: the program's name, and that this copy is not registered.
 */
public class SplashWindow extends JWindow {

    /**
     * How long runWithSplash shows the window before it runs its task.
     */
    static final int DELAY = 2000;

    public SplashWindow() {
        this(null);
    }

    public SplashWindow(Window owner) {
        super(owner);
        JPanel panel = new JPanel(new BorderLayout(0, 12));
        panel.setBackground(Color.white);
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray), BorderFactory.createEmptyBorder(24, 32, 24, 32)));
        CharlesContext ctx = CharlesContext.getInstance();
        // Without a context, as before the program has loaded, the title line is blank.
        JLabel name = new JLabel(ctx != null ? ctx.getBundle().getString("frame.title") + " " + ctx.getVersionName() : "", SwingConstants.CENTER);
        name.setFont(name.getFont().deriveFont(Font.BOLD, 20f));
        panel.add(name, BorderLayout.NORTH);
        panel.add(new JLabel("This copy is not registered.", SwingConstants.CENTER), BorderLayout.CENTER);
        setContentPane(panel);
        pack();
        // A null owner centres the window on the screen.
        setLocationRelativeTo(owner);
    }

    /**
     * Shows the splash over the owner (which may be null), then closes it and runs the task on
     * the event thread.
     */
    public static void runWithSplash(Window owner, Runnable task) {
        SplashWindow splash = new SplashWindow(owner);
        splash.setVisible(true);
        // A Swing timer fires on the event thread, so the task runs there. The splash is disposed
        // before the task starts.
        Timer timer = new Timer(DELAY, e -> {
            splash.dispose();
            task.run();
        });
        // Fires once.
        timer.setRepeats(false);
        timer.start();
    }
}
