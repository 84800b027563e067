/*
 * Shows the stored gist access token in a masked 30-column field, and on save writes whatever the
 * field holds back to the GistConfiguration.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.GistConfiguration;
import com.xk72.charles.gui.utils.FormUtils;

import javax.swing.JLabel;
import javax.swing.JPasswordField;

/**
 * Publish Gist Settings: the GitHub account that gists are published to.
 */
public class GistIntegrationSettingsPanel extends SettingsPanel {

    private final GistConfiguration configuration = ctx.getConfiguration().getToolConfiguration(GistConfiguration.class);
    final JPasswordField accessToken = new JPasswordField(configuration.getAccessToken(), 30);

    public GistIntegrationSettingsPanel() {
        super("Publish Gist Settings");
        setLayout(FormUtils.formLayout());
        add(new JLabel("GitHub access token:"));
        add(accessToken);
    }

    @Override
    public boolean save() {
        // getPassword gives a char array, which is turned into a String here, so an empty field
        // stores an empty token. Save always succeeds.
        configuration.setAccessToken(new String(accessToken.getPassword()));
        return true;
    }
}
