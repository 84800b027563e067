/*
 * createPanel builds a SettingsPanel whose two controls show the stored ProtobufConfiguration
 * values and whose save writes them back; the configuration does not change before save.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProtobufConfiguration;
import com.xk72.charles.gui.utils.FormUtils;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Protobuf Viewer Settings: keeping the descriptor sets read from URLs, and for how long.
 */
public class ProtobufSettingsPanel {

    /**
     * The settings panel over the saved ProtobufConfiguration.
     */
    public SettingsPanel createPanel() {
        ProtobufConfiguration configuration = CharlesContext.getInstance().getConfiguration().getProtobufConfiguration();
        JCheckBox cache = new JCheckBox("Cache descriptors", configuration.isCacheDescriptors());
        // The time to keep descriptors is in seconds, from 0 up to 365 × 24 × 3600 = 31,536,000
        // (one year), in steps of 60. The bounds are boxed as Long, so the spinner holds long
        // values.
        JSpinner ttl = new JSpinner(new SpinnerNumberModel(configuration.getHeuristicTTL(), 0L, 365L * 24 * 3600, 60L));
        SettingsPanel panel = new SettingsPanel("Protobuf") {
            @Override
            public boolean save() {
                configuration.setCacheDescriptors(cache.isSelected());
                // Read through Number, so the spinner value converts to long whatever boxed type
                // it has.
                configuration.setHeuristicTTL(((Number) ttl.getValue()).longValue());
                return true;
            }
        };
        panel.setLayout(FormUtils.formLayout());
        panel.add(cache, "span");
        panel.add(new JLabel("Keep descriptors without caching headers for (seconds):"));
        panel.add(ttl, "wrap");
        return panel;
    }
}
