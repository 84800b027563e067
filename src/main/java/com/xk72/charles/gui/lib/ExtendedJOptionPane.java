/*
 * Shows JOptionPane dialogs that can carry a "Don't show this again" checkbox. Every static helper
 * funnels into showOptionDialogWithCallback. That method builds a pane, lets createDialog add the
 * checkbox when a callback is given, passes the dialog to AMFRPC.prepareDialog, shows it and maps
 * the pane's value to a return code. When the window closes, a DialogCloseListener hands the
 * checkbox state to the callback unless it sees a cancel. Without a callback the dialog is laid
 * out as a plain option pane.
 */
package com.xk72.charles.gui.lib;

import com.xk72.amf.rpc.AMFRPC;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ExtendedJOptionPane extends JOptionPane {
    /**
     * Same signature as JOptionPane.showOptionDialog, so static calls made through this class get
     * this pane, with no checkbox.
     */
    public static int showOptionDialog(
            Component parentComponent,
            Object message,
            String title,
            int optionType,
            int messageType,
            Icon icon,
            Object options[],
            Object initialValue
    ) {
        return showOptionDialogWithCallback(parentComponent, message, title, optionType, messageType, icon, options, initialValue, null);
    }

    public static void showMessageDialog(Component parentComponent, Object message, String title, int messageType) {
        showMessageDialogWithCallback(parentComponent, message, title, messageType, null);
    }

    public static void showMessageDialogWithCallback(
            Component parentComponent,
            Object message,
            String title,
            int messageType,
            DismissChoiceCallback callback
    ) {
        showMessageDialogWithIcon(parentComponent, message, title, messageType, null, callback);
    }

    private static void showMessageDialogWithIcon(
            Component parentComponent,
            Object message,
            String title,
            int messageType,
            Icon icon,
            DismissChoiceCallback callback
    ) {
        showOptionDialogWithCallback(
                parentComponent,
                message,
                title,
                JOptionPane.DEFAULT_OPTION,
                messageType,
                icon,
                null,
                null,
                callback
        );
    }

    public static int showConfirmDialog(Component parentComponent, Object message, String title) {
        return showConfirmDialogWithType(parentComponent, message, title, OK_CANCEL_OPTION, QUESTION_MESSAGE);
    }

    public static int showConfirmDialogWithType(
            Component parentComponent,
            Object message,
            String title,
            int optionType,
            int messageType
    ) {
        return showConfirmDialogWithIcon(parentComponent, message, title, optionType, messageType, null);
    }

    private static int showConfirmDialogWithIcon(
            Component parentComponent,
            Object message,
            String title,
            int optionType,
            int messageType,
            Icon icon
    ) {
        return showOptionDialog(parentComponent, message, title, optionType, messageType, icon, null, null);
    }

    public static int showOptionDialogWithCallback(
            Component parentComponent,
            Object message,
            String title,
            int optionType,
            int messageType,
            Icon icon,
            Object options[],
            Object initialValue,
            DismissChoiceCallback callback
    ) {
        ExtendedJOptionPane pane = new ExtendedJOptionPane(
                message,
                messageType,
                optionType,
                icon,
                options,
                initialValue,
                callback
        );
        pane.setInitialValue(initialValue);
        // Orientation follows the parent, or the shared root frame when there is no parent, so
        // right-to-left layouts carry over.
        pane.setComponentOrientation(
                ((parentComponent == null ? getRootFrame() : parentComponent)).getComponentOrientation()
        );

        JDialog dialog = pane.createDialog(parentComponent, title);
        // Runs after createDialog so that the initial value's button exists to receive focus.
        pane.selectInitialValue();

        AMFRPC.prepareDialog(dialog);

        // JOptionPane.createDialog makes the dialog modal, so this blocks until the user answers
        // or closes it.
        dialog.setVisible(true);
        // Disposing fires windowClosed, which is where any DialogCloseListener reports the
        // checkbox.
        dialog.dispose();

        Object selectedValue = pane.getValue();
        // A null value, left when no button was chosen, maps to CLOSED_OPTION (-1).
        if (selectedValue == null)
            return CLOSED_OPTION;
        if (options == null) {
            // With the look and feel's own buttons, the value is already the button's Integer
            // code, for example 0 for YES or OK.
            if (selectedValue instanceof Integer)
                return (Integer) selectedValue;
            return CLOSED_OPTION;
        }
        // Returns the chosen option's index: with {"Save", "Don't Save", "Cancel"}, a value of
        // "Don't Save" gives 1. Every array element must be non-null, since equals is called on
        // it.
        for (int counter = 0, maxCounter = options.length; counter < maxCounter; counter++) {
            if (options[counter].equals(selectedValue))
                return counter;
        }
        return CLOSED_OPTION;
    }

    /**
     * Null means no checkbox and no close listener.
     */
    final DismissChoiceCallback callback;
    final JCheckBox dontShowAgain = new JCheckBox("Don't show this again");

    public ExtendedJOptionPane(
            Object message,
            int messageType,
            int optionType,
            Icon icon,
            Object[] options,
            Object initialValue,
            DismissChoiceCallback callback
    ) {
        super(message, messageType, optionType, icon, options, initialValue);
        this.callback = callback;
    }

    public int getMaxCharactersPerLineCount() {
        // Limits message string lines to 50 characters, after which the option pane UI wraps them.
        return 50;
    }

    public JDialog createDialog(String title) {
        JDialog dialog = super.createDialog(title);
        addDontShowCheckbox(dialog);
        return dialog;
    }

    public JDialog createDialog(Component parentComponent, String title) {
        JDialog dialog = super.createDialog(parentComponent, title);
        addDontShowCheckbox(dialog);
        return dialog;
    }

    private void addDontShowCheckbox(JDialog dialog) {
        if (callback != null) {
            JPanel checkBoxPanel = new JPanel();
            checkBoxPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            checkBoxPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
            checkBoxPanel.add(dontShowAgain);
            // Index of the pane's last child, so the checkbox panel is inserted just before it,
            // for example between two existing children.
            int rowCount = getComponentCount() - 1;
            GridBagConstraints constraints = null;
            // Under a GridBagLayout the panel takes column 1 on the next row and stretches
            // horizontally; other layouts get null constraints.
            if (getLayout() instanceof GridBagLayout) {
                constraints = new GridBagConstraints();
                constraints.gridx = 1;
                constraints.gridy = GridBagConstraints.RELATIVE;
                constraints.fill = GridBagConstraints.HORIZONTAL;
            }
            add(checkBoxPanel, constraints, rowCount);
            // Packs again so the dialog grows to fit the added row.
            dialog.pack();
            dialog.addWindowListener(new DialogCloseListener(this));
        }
    }
}
