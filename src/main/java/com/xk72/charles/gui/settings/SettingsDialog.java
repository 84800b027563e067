/*
 * Wraps a SettingsPanel in a dialog with Cancel and OK buttons. The outer dialog's OK calls the
 * panel's save and, only when it returns true, writes the whole configuration through
 * CharlesContext and closes; a false leaves the dialog open. SubSettingsDialog is a modal variant
 * made through createFor: its OK runs preSave and then save, shows any SettingsException's message
 * in an error box, and on success notifies each registered ChangeListener before disposing.
 * Neither dialog's Cancel saves anything.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.utils.FormUtils;
import com.xk72.charles.gui.utils.PopupWindows;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * A dialog for one settings panel: OK saves the panel and the settings file, Cancel drops the
 * changes.
 */
public class SettingsDialog extends JDialog {

    public SettingsDialog(Frame owner, String title, SettingsPanel panel) {
        super(owner, title);
        JPanel main = new JPanel(new BorderLayout());
        main.add(panel, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new MigLayout("fillx,ins 0", "[]", "[]"));
        JButton cancel = new JButton("Cancel");
        JButton ok = new JButton("OK");
        // The MigLayout tags let the layout order the two buttons as the platform's cancel and OK
        // buttons, and split keeps both in one cell.
        buttons.add(cancel, "tag cancel,split");
        buttons.add(ok, "tag ok");
        main.add(buttons, BorderLayout.SOUTH);
        JPanel content = new JPanel(FormUtils.defaultLayout());
        content.add(main, "push,grow");
        setContentPane(content);
        // Making OK the default button lets Enter in the panel normally run the save path below.
        getRootPane().setDefaultButton(ok);
        cancel.addActionListener(e -> dispose());
        ok.addActionListener(e -> {
            // preSave is not called on this path; only SubSettingsDialog.ok runs it.
            if (panel.save()) {
                CharlesContext.getInstance().saveConfig();
                dispose();
            }
        });
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * A dialog showing one settings page with OK and Cancel. OK checks and saves the page, then tells
     * the change listeners and closes; Cancel closes without saving. It is modal unless told otherwise.
     */
    public static class SubSettingsDialog extends JDialog {

        private static final long serialVersionUID = 1L;

        private final SettingsPanel panel;
        /**
         * Copy-on-write lets listeners be added while ok is looping over them, without a
         * ConcurrentModificationException.
         */
        private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

        private SubSettingsDialog(Window owner, String title, SettingsPanel panel) {
            // The dialog is application-modal, so setVisible(true) in showDialog blocks its caller
            // until the dialog is disposed.
            super(owner, title, ModalityType.APPLICATION_MODAL);
            this.panel = panel;
            JButton okButton = new JButton("OK");
            JButton cancelButton = new JButton("Cancel");
            okButton.addActionListener(e -> ok());
            cancelButton.addActionListener(e -> dispose());
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(cancelButton);
            buttons.add(okButton);
            getContentPane().add(panel, BorderLayout.CENTER);
            getContentPane().add(buttons, BorderLayout.SOUTH);
            getRootPane().setDefaultButton(okButton);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            PopupWindows.bindEscapeToDispose(this);
        }

        /**
         * @param parent a component of the window the dialog belongs to, or null
         */
        public static SubSettingsDialog createFor(Component parent, String title, SettingsPanel panel) {
            // A Window parent is used as the owner itself, and any other component gives its
            // window ancestor, which is null if it sits in no window. A null parent gives a dialog
            // with no owner.
            Window owner = parent instanceof Window ? (Window) parent : parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
            return new SubSettingsDialog(owner, title, panel);
        }

        public void addChangeListener(ChangeListener listener) {
            listeners.add(listener);
        }

        public void showDialog() {
            // Packing first lets setLocationRelativeTo centre on the final size; with a null owner
            // it centres on the screen.
            pack();
            setLocationRelativeTo(getOwner());
            setVisible(true);
        }

        private void ok() {
            try {
                // save is skipped when preSave returns false. A false from either step, or a
                // thrown SettingsException, keeps the dialog open and tells no listener.
                if (!panel.preSave() || !panel.save()) {
                    return;
                }
            } catch (SettingsException e) {
                JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
            for (ChangeListener listener : listeners) {
                // Each listener gets a new event whose source is the panel, not the dialog.
                listener.stateChanged(new ChangeEvent(panel));
            }
            dispose();
        }
    }
}
