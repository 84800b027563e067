/*
 * Base for a tool whose work is done by a filter and whose on/off state is the toolEnabled
 * property of its settings. init must run before anything else. It makes the filter once and
 * subscribes to the settings, so that each change of toolEnabled reaches the registered tool
 * listeners as an activation or a deactivation. It then hands the filter the current settings.
 * isActive and activate read and write that same property, so switching the tool goes through the
 * settings, and listeners hear of it only through the property change.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.gui.tools.CharlesGUITool;
import com.xk72.charles.tools.spi.AbstractEnabledToolConfiguration;
import com.xk72.charles.tools.spi.lib.ToolListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * A tool that acts on the proxy's traffic through its filter while it is active. Its settings are an
 * AbstractEnabledToolConfiguration, whose toolEnabled property says whether it is active.
 */
public abstract class AbstractFilterTool implements CharlesGUITool {

    private final String name;
    private final CharlesContext context;
    /**
     * Copy-on-write, so a listener can be added or removed while a property change is being passed
     * on without breaking the loop in init.
     */
    private final List<ToolListener> listeners = new CopyOnWriteArrayList<>();
    private CharlesToolFilter filter;

    /**
     * The tool's menu action, made by the subclass when first asked for.
     */
    protected Action menuAction;

    protected AbstractFilterTool(String name) {
        this.name = name;
        // The context is captured once here; the settings themselves are looked up again on every
        // call to getConfiguration.
        this.context = CharlesContext.getInstance();
    }

    /**
     * Makes the filter; called once, by init.
     */
    protected abstract CharlesToolFilter createFilter();

    @Override
    public abstract Class<? extends Configuration> getConfigurationClass();

    public abstract SettingsPanel getSettingsPanel();

    public boolean hasSettingsPanel() {
        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    public Configuration getConfiguration() {
        // Fetched on every call rather than cached. The settings class must be an
        // AbstractEnabledToolConfiguration, or the casts in init, isActive and activate throw
        // ClassCastException.
        return context.getConfiguration().getToolConfiguration(getConfigurationClass());
    }

    /**
     * The filter, or null before init.
     */
    public CharlesToolFilter getFilter() {
        return filter;
    }

    @Override
    public void init() {
        filter = createFilter();
        ((AbstractEnabledToolConfiguration) getConfiguration()).addPropertyChangeListener(event -> {
            // Only toolEnabled is passed on. Any new value other than Boolean.TRUE, null included,
            // counts as a deactivation.
            if ("toolEnabled".equals(event.getPropertyName())) {
                for (ToolListener listener : listeners) {
                    if (Boolean.TRUE.equals(event.getNewValue())) {
                        listener.toolActivated(this);
                    } else {
                        listener.toolDeactivated(this);
                    }
                }
            }
        });
        // Must follow createFilter, because update calls the filter and would fail on a null one.
        update();
    }

    /**
     * Gives the filter the settings as they are now.
     */
    @Override
    public void update() {
        filter.update(getConfiguration());
    }

    @Override
    public boolean isSupportsActivate() {
        return true;
    }

    @Override
    public boolean isActivatable() {
        return true;
    }

    @Override
    public boolean isActive() {
        // Read from the settings, so the answer follows activate and any other change to
        // toolEnabled.
        return ((AbstractEnabledToolConfiguration) getConfiguration()).isToolEnabled();
    }

    @Override
    public void activate(boolean active) {
        ((AbstractEnabledToolConfiguration) getConfiguration()).setToolEnabled(active);
    }

    @Override
    public void addToolListener(ToolListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeToolListener(ToolListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Action getAction() {
        return menuAction;
    }

    @Override
    public KeyStroke getAccelerator() {
        return null;
    }
}
