/*
 * A filter tool named Breakpoints. createFilter supplies the BreakpointsFilter that picks out
 * matching requests, and hold is where each of them waits. hold adds the breakpoint to a shared
 * list, opens a BreakpointDialog on the event thread when a display exists, and blocks the calling
 * proxy thread until the breakpoint is released. It then removes the breakpoint from the list,
 * even when interrupted. The menu action opens the settings panel, while useLocation and
 * isUsingLocation edit and query the configured location patterns.
 */
package com.xk72.charles.gui.tools.breakpoints;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.AbstractFilterTool;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.charles.tools.lib.ToolSettingsPanelAction;
import com.xk72.charles.tools.spi.LocationUsingTool;
import com.xk72.common.net.DefaultLocationMatch;
import com.xk72.common.net.Location;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Holds the requests to its locations while it is active, each shown in a dialog where the user
 * executes or aborts it.
 */
public class BreakpointsTool extends AbstractFilterTool implements IBreakpointsTool, LocationUsingTool {

    /**
     * Copy-on-write lets getBreakpoints read on any thread while proxy threads add and remove
     * entries. Entries stay in the order hold was called.
     */
    private final List<Breakpoint> breakpoints = new CopyOnWriteArrayList<>();

    public BreakpointsTool() {
        super("Breakpoints");
    }

    @Override
    public Action getAction() {
        // The action is made on first use and then kept in the inherited menuAction field.
        if (menuAction == null) {
            menuAction = new ToolSettingsPanelAction(this, true);
        }
        return menuAction;
    }

    @Override
    public KeyStroke getAccelerator() {
        // Shift plus the shortcut key plus K; the shortcut key plus K alone switches breakpoints
        return KeyStroke.getKeyStroke(KeyEvent.VK_K, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK);
    }

    @Override
    public SettingsPanel getSettingsPanel() {
        return new BreakpointsSettingsPanel(this);
    }

    @Override
    public boolean hasSettingsPanel() {
        return true;
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return BreakpointsConfiguration.class;
    }

    @Override
    protected CharlesToolFilter createFilter() {
        return new BreakpointsFilter(this);
    }

    @Override
    public List<Breakpoint> getBreakpoints() {
        // Callers get a snapshot copy, so they can't change the live list.
        return new ArrayList<>(breakpoints);
    }

    /**
     * Holds the request until the user executes or aborts it.
     */
    void hold(Breakpoint breakpoint) throws InterruptedException {
        breakpoints.add(breakpoint);
        // With no display no dialog opens, so the request waits until other code executes or
        // aborts it.
        if (!GraphicsEnvironment.isHeadless()) {
            SwingUtilities.invokeLater(() -> new BreakpointDialog(breakpoint).setVisible(true));
        }
        try {
            breakpoint.await();
        } finally {
            breakpoints.remove(breakpoint);
        }
    }

    @Override
    public void useLocation(Location location) {
        ((BreakpointsConfiguration) getConfiguration()).getLocations().getLocationPatterns().add(new DefaultLocationMatch(location));
        update();
    }

    @Override
    public boolean isUsingLocation(Location location) {
        for (DefaultLocationMatch match : ((BreakpointsConfiguration) getConfiguration()).getLocations().getLocationPatterns()) {
            // Only enabled patterns count, and the location must equal the pattern's own location;
            // a pattern that would merely match it does not count.
            if (match.isEnabled() && location.equals(match.getLocation())) {
                return true;
            }
        }
        return false;
    }
}
