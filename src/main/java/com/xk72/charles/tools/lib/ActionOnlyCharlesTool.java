/*
 * Base for a tool that is only a menu action. It reports that it cannot be activated and is never
 * active, and it ignores activate and listeners. It needs no init or update, and it has no
 * settings class or accelerator; the rest of the tool interface is left to subclasses.
 */
package com.xk72.charles.tools.lib;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.tools.CharlesGUITool;
import com.xk72.charles.tools.spi.lib.ToolListener;

import javax.swing.KeyStroke;

/**
 * A tool that is only an action in the menus: it has no on and off state and no settings.
 */
public abstract class ActionOnlyCharlesTool implements CharlesGUITool {

    private final String name;

    protected ActionOnlyCharlesTool(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isSupportsActivate() {
        return false;
    }

    @Override
    public boolean isActivatable() {
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * Does nothing, since isActive always returns false; listeners are likewise never stored or
     * called.
     */
    @Override
    public void activate(boolean active) {
    }

    @Override
    public void addToolListener(ToolListener listener) {
    }

    @Override
    public void removeToolListener(ToolListener listener) {
    }

    @Override
    public void init() {
    }

    @Override
    public void update() {
    }

    @Override
    public Class<? extends Configuration> getConfigurationClass() {
        return null;
    }

    @Override
    public KeyStroke getAccelerator() {
        return null;
    }
}
