/*
 * Edits throttling, whose on/off state lives in the proxy manager while bandwidth and latency live
 * in the proxy configuration. The check box starts from the manager's current throttling state and
 * the spinners start from the configuration. save writes both numbers to the configuration first,
 * then sets the manager's throttling, and always returns true.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.gui.utils.FormUtils;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Throttle Settings: the throttling switch, and the bandwidth and latency that throttling holds
 * the proxy's traffic to.
 */
public class ThrottleSettingsPanel extends SettingsPanel {

    private final ProxyConfiguration configuration = ctx.getConfiguration().getProxyConfiguration();
    final JCheckBox enable = new JCheckBox("Enable Throttling", ctx.getProxyManager().isThrottling());
    /**
     * Bandwidth is held to 1..10000000 KB/s in steps of 1, so it can never be zero.
     */
    final JSpinner bandwidth = new JSpinner(new SpinnerNumberModel(configuration.getThrottleBandwidth(), 1, 10000000, 1));
    /**
     * Latency runs from 0 to 600000 ms (600 s, ten minutes) in steps of 10.
     */
    final JSpinner latency = new JSpinner(new SpinnerNumberModel(configuration.getThrottleLatency(), 0, 600000, 10));

    public ThrottleSettingsPanel() {
        super("Throttle Settings");
        setLayout(FormUtils.formLayout());
        add(enable, "span");
        add(new JLabel("Bandwidth (KB/s):"));
        add(bandwidth);
        add(new JLabel("Latency (ms):"));
        add(latency);
    }

    @Override
    public boolean save() {
        configuration.setThrottleBandwidth((Integer) bandwidth.getValue());
        configuration.setThrottleLatency((Integer) latency.getValue());
        // Unlike the numbers, the switch goes straight to the running proxy manager rather than
        // into the configuration.
        ctx.getProxyManager().setThrottling(enable.isSelected());
        return true;
    }
}
