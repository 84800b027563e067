/*
 * Lists the viewer options in a dialog. Choose with a selection passes that option to
 * callback.setViewer and disposes the window, and a ViewerCloseListener given this dialog reacts
 * to its closing.
 */
package com.xk72.charles.gui.transaction.viewers;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A window listing viewer options: choosing one tells the callback, and the callback is told too
 * when the window has closed.
 */
public class ChooseViewerDialog extends JDialog {

    final ViewerCallback callback;

    public ChooseViewerDialog(Window owner, List<ViewerOption> options, ViewerCallback callback) {
        super(owner, "Choose Viewer");
        this.callback = callback;
        // The list holds an array copy of the options, so later changes to the passed list are not
        // shown.
        JList<ViewerOption> list = new JList<>(options.toArray(new ViewerOption[0]));
        JButton choose = new JButton("Choose");
        choose.addActionListener(e -> {
            // Choose with nothing selected does nothing and leaves the dialog open.
            if (list.getSelectedValue() != null) {
                callback.setViewer(list.getSelectedValue());
                dispose();
            }
        });
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JScrollPane(list), BorderLayout.CENTER);
        panel.add(choose, BorderLayout.SOUTH);
        setContentPane(panel);
        addWindowListener(new ViewerCloseListener(this));
        // The dialog is sized here but not shown; the caller must make it visible.
        pack();
    }
}
