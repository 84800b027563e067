/*
 * Answers a password request with a modal OK/Cancel dialog holding a password field and, when the
 * prompt allows, a remember box. It answers null when there is no display, when the user cancels,
 * or when the dialog is interrupted or fails. The dialog is always built and shown on the event
 * thread while the caller waits for it.
 */
package com.xk72.charles.gui;

import com.xk72.charles.security.PasswordAuthenticator;
import com.xk72.charles.security.PasswordAuthenticator.Mode;
import com.xk72.charles.security.PasswordPrompt;
import com.xk72.charles.security.PasswordCredentials;

import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Asks the user for a password in a dialog; cancelling answers null.
 */
public class PasswordDialogAuthenticator implements PasswordAuthenticator {

    @Override
    public PasswordCredentials authenticate(String id, Mode mode, int attempt, PasswordPrompt prompt) {
        // Without a display no dialog can be shown, so the request is declined at once.
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        AtomicReference<PasswordCredentials> answer = new AtomicReference<>();
        Runnable ask = () -> {
            JPanel panel = new JPanel(new GridLayout(0, 1));
            // Any attempt above zero puts a note that the earlier password was refused before the
            // prompt's own message.
            panel.add(new JLabel(attempt > 0 ? "The password was not accepted. " + prompt.message() : prompt.message()));
            JPasswordField password = new JPasswordField(20);
            panel.add(password);
            JCheckBox remember = new JCheckBox("Remember password");
            if (prompt.isRememberable()) {
                panel.add(remember);
            }
            if (JOptionPane.showConfirmDialog(CharlesFrame.getInstance(), panel, prompt.title(), JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                // The checkbox is read even when it was not added; it is then never selected, so
                // remember comes out false.
                answer.set(new PasswordCredentials(password.getPassword(), remember.isSelected(), true, false));
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            ask.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(ask);
            } catch (InterruptedException | InvocationTargetException e) {
                return null;
            }
        }
        return answer.get();
    }

    @Override
    public boolean supports(Mode mode) {
        return true;
    }
}
