package com.xk72.charles.tools.rewrite;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Forwards every item state change to the panel, with no filtering by state.
 */
final class RulePanelItemListener implements ItemListener {
    private RewriteRulePanel panel;

    RulePanelItemListener(RewriteRulePanel panel) {
        this.panel = panel;
    }

    public final void itemStateChanged(ItemEvent event) {
        this.panel.wHZk();
    }
}
