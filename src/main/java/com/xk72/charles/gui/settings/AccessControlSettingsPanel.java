/*
 * Edits the proxy's access-control list as text, one entry a line, and writes the edited lines
 * back into that same list on save.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.utils.FormUtils;

import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Access Control Settings: the client addresses that may use the proxy.
 */
public class AccessControlSettingsPanel extends SettingsPanel {

    /**
     * This is the configuration's own list, so save changes it in place rather than replacing it.
     */
    private final List<String> accessControl = ctx.getConfiguration().getProxyConfiguration().getAccessControl();
    final JTextArea addresses = new JTextArea(String.join("\n", accessControl), 8, 30);

    public AccessControlSettingsPanel() {
        super("Access Control Settings");
        setLayout(FormUtils.defaultLayout());
        add(FormUtils.textArea("Clients that may use the proxy, one a line: an address, or an address and a prefix length such as 192.168.0.0/16.", 360));
        add(new JScrollPane(addresses), "grow,push");
    }

    @Override
    public boolean save() {
        accessControl.clear();
        Arrays.stream(addresses.getText().split("\n")).map(String::trim).filter(a -> !a.isEmpty()).forEach(accessControl::add);
        return true;
    }
}
