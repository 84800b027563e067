package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.model.Session;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The main window: it shows the session being recorded.
 */
public class CharlesFrame extends JFrame {

    private static CharlesFrame instance;

    private final Session session;

    public CharlesFrame(CharlesContext ctx, Session session) {
        super(ctx.getBundle().getString("frame.title") + " " + ctx.getVersionName());
        this.session = session;
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(1000, 700);
        setLocationByPlatform(true);
        instance = this;
    }

    public static CharlesFrame getInstance() {
        return instance;
    }

    /**
     * Starts the program, with the settings kept in .xk72-proxy.xml in the user's home directory.
     */
    public static void main(String[] args) {
        CharlesContext ctx = new CharlesContext(new File(System.getProperty("user.home"), ".xk72-proxy.xml"));
        SwingUtilities.invokeLater(() -> new CharlesFrame(ctx, new Session()).setVisible(true));
    }
}
