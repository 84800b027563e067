/*
 * Edits the focus configuration's host patterns as text, one a line, and replaces the
 * configuration's host list with the edited lines on save.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.FocusConfiguration;
import com.xk72.charles.gui.utils.FormUtils;

import java.util.Arrays;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Focus settings: the focused hosts, one a line.
 */
public class FocusSettingsPanel extends SettingsPanel {

    private final FocusConfiguration configuration;
    final JTextArea hosts = new JTextArea(10, 36);

    public FocusSettingsPanel(FocusConfiguration configuration) {
        super("Focus");
        this.configuration = configuration;
        setLayout(FormUtils.formLayout());
        add(FormUtils.textArea("Hosts to focus on, one a line (* matches any characters):", 360), "span");
        hosts.setText(String.join("\n", configuration.getHosts()));
        add(new JScrollPane(hosts), "span,grow,push");
    }

    @Override
    public boolean save() {
        // The list is cleared and refilled in place. Lines are trimmed and blank ones dropped, so
        // an empty text area leaves no hosts.
        configuration.getHosts().clear();
        Arrays.stream(hosts.getText().split("\n")).map(String::trim).filter(h -> !h.isEmpty()).forEach(configuration.getHosts()::add);
        return true;
    }
}
