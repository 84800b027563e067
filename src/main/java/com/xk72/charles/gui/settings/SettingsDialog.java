package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.utils.FormUtils;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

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
        buttons.add(cancel, "tag cancel,split");
        buttons.add(ok, "tag ok");
        main.add(buttons, BorderLayout.SOUTH);
        JPanel content = new JPanel(FormUtils.defaultLayout());
        content.add(main, "push,grow");
        setContentPane(content);
        getRootPane().setDefaultButton(ok);
        cancel.addActionListener(e -> dispose());
        ok.addActionListener(e -> {
            if (panel.save()) {
                CharlesContext.getInstance().saveConfig();
                dispose();
            }
        });
        pack();
        setLocationRelativeTo(owner);
    }
}
