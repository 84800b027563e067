/*
 * Base for the view frames: it holds the value a frame shows and switches values through show.
 * show first drops the old value and then stores and applies the new one. If the build is neither
 * registered nor within a fixed time of lastSwitchTime, the switch is deferred instead. In that
 * case the newest value and its frame go into the static pendingValue and activeView, and
 * ShowViewTask is handed to SplashWindow. Subclasses supply applyValue, createComponent and the
 * View menu items.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.Registration;
import com.xk72.charles.gui.SplashWindow;
import com.xk72.charles.gui.actions.ActionRegistry;
import com.xk72.charles.gui.actions.ActionSwitchable;
import com.xk72.charles.gui.menus.ViewMenu;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

public abstract class DelayedViewSwitcher implements ActionSwitchable {
    /**
     * Shared by all frames, so only one deferred value exists at a time, and a later show replaces
     * it.
     */
    static Object pendingValue = null;
    static DelayedViewSwitcher activeView = null;
    
    static long lastSwitchTime = System.currentTimeMillis();

    public abstract Component createComponent();

    private Object currentValue = null;

    /**
     * Shows the current value again, which runs setCurrentValue and applyValue once more; auto
     * refresh and tab changes reach this method.
     */
    public final void reload() {
        if (currentValue != null) {
            show(currentValue);
        }
    }

    public final void show(Object value) {
        // Clearing first lets subclasses detach from the old value before the new one is stored.
        if (currentValue != null)
            setCurrentValue(null);

        // The limit is in milliseconds, measured from lastSwitchTime, which starts at class load
        // time.
        if (Registration.isRegistered() || System.currentTimeMillis() - lastSwitchTime <= 240320L) {
            setCurrentValue(value);
            applyValue(value);            
        } else {
            // unregistered and past the time limit: show the splash window first
            if (pendingValue == null) {
                pendingValue = value;
                activeView = this;
                // The splash runs over the focused window; while a value is pending, further calls
                // only replace the pending value and frame.
                SplashWindow.runWithSplash(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), new ShowViewTask());
            } else {
                // if another value is already pending replace it (only show the latest one)
                pendingValue = value;
                activeView = this;
            }
        }
    }

    protected void setCurrentValue(Object currentValue) {
        this.currentValue = currentValue;
    }

    public final Object getCurrentValue() {
        return currentValue;
    }

    protected abstract void applyValue(Object value);

    public void clear() {
        if (currentValue != null)
            setCurrentValue(null);
    }

    public boolean canClose() {
        return true;
    }

    @Override
    public void switchActions(ActionRegistry registry) {
        addMenuItems((ViewMenu) registry.get("view"));
    }

    protected abstract void addMenuItems(ViewMenu viewMenu);
}
