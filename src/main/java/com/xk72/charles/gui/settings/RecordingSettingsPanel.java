/*
 * Shows one spinner for the most transactions a session list keeps. The spinner starts from the
 * recording configuration, and save writes its value back to that same configuration object and
 * always returns true.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.gui.utils.FormUtils;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Recording Settings: how many transactions each session list keeps.
 */
public class RecordingSettingsPanel extends SettingsPanel {

    private final RecordingConfiguration configuration = ctx.getConfiguration().getToolConfiguration(RecordingConfiguration.class);
    /**
     * The spinner runs from 0 up to Integer.MAX_VALUE in steps of 100, so a negative limit can't
     * be entered.
     */
    final JSpinner maxTransactions = new JSpinner(new SpinnerNumberModel(configuration.getMaxTransactions(), 0, Integer.MAX_VALUE, 100));

    public RecordingSettingsPanel() {
        super("Recording Settings");
        setLayout(FormUtils.formLayout());
        add(new JLabel("Most transactions in a session list (0 for no limit):"));
        add(maxTransactions);
    }

    @Override
    public boolean save() {
        // The number model holds Integer values, so the cast always holds.
        configuration.setMaxTransactions((Integer) maxTransactions.getValue());
        return true;
    }
}
