package com.xk72.charles.gui.settings;

import com.xk72.charles.config.GistConfiguration;
import com.xk72.charles.gui.utils.FormUtils;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * Publish Gist Settings: the GitHub account that gists are published to.
 */
public class GistIntegrationSettingsPanel extends SettingsPanel {

    private final GistConfiguration configuration = ctx.getConfiguration().getToolConfiguration(GistConfiguration.class);
    final JPasswordField accessToken = new JPasswordField(configuration.getAccessToken(), 30);
    final JCheckBox publicGists = new JCheckBox("Publish public gists (otherwise secret)", configuration.isPublicGists());

    public GistIntegrationSettingsPanel() {
        super("Publish Gist Settings");
        setLayout(FormUtils.formLayout());
        add(new JLabel("GitHub access token:"));
        add(accessToken);
        add(publicGists, "span");
    }

    @Override
    public boolean save() {
        configuration.setAccessToken(new String(accessToken.getPassword()));
        configuration.setPublicGists(publicGists.isSelected());
        return true;
    }
}
