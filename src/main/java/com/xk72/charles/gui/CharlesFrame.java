package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.gui.utils.UIUtils;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The main window: it shows the session being recorded.
 */
public class CharlesFrame extends JFrame {

    private static CharlesFrame instance;

    private final Session session;
    private volatile boolean recording = true;

    public CharlesFrame(CharlesContext ctx, Session session) {
        super(ctx.getBundle().getString("frame.title") + " " + ctx.getVersionName());
        this.session = session;
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(1000, 700);
        setLocationByPlatform(true);
        ctx.getProxyManager().wHZk(new Recorder());
        instance = this;
    }

    public static CharlesFrame getInstance() {
        return instance;
    }

    /**
     * Files each transaction through the proxy in the session while recording is on, from the
     * moment its URL is known, and keeps the session told of its progress.
     */
    private final class Recorder extends ProxyAdapter {

        @Override
        public void receivedRequestURL(ProxyEvent event) {
            if (recording && event.getParent() == null) {
                session.addTransaction(event);
            } else {
                event.fireChanged();
            }
        }

        @Override
        public void receivedResponseHeader(ProxyEvent event) {
            event.fireChanged();
        }

        @Override
        public void requestComplete(ProxyEvent event) {
            event.fireChanged();
        }

        @Override
        public void requestFailed(ProxyEvent event) {
            event.fireChanged();
        }

        @Override
        public void requestDiscarded(ProxyEvent event) {
            ModelNode parent = event.getParent();
            if (parent != null) {
                parent.removeChild(event);
            }
        }
    }

    /**
     * Starts the program, with the settings kept in .xk72-proxy.xml in the user's home directory.
     */
    public static void main(String[] args) throws IOException, GeneralSecurityException {
        CharlesContext ctx = new CharlesContext(new File(System.getProperty("user.home"), ".xk72-proxy.xml"));
        SwingUtilities.invokeLater(() -> {
            UIUtils.applyLookAndFeel(null, null);
            new CharlesFrame(ctx, new Session()).setVisible(true);
        });
        ctx.getProxyManager().start();
    }
}
