/*
 * Holds a tool's enabled flag, and the deprecated setActive and setEnabled both route to
 * setToolEnabled. That setter fires a toolEnabled property change with the old and new values, but
 * only when the superclass's changeSupport is non-null.
 */
package com.xk72.charles.tools.spi;

import com.xk72.charles.config.AbstractConfiguration;
import com.xk72.charles.tools.spi.lib.EnabledToolConfiguration;

public abstract class AbstractEnabledToolConfiguration extends AbstractConfiguration implements EnabledToolConfiguration {
    private boolean toolEnabled;

    @Deprecated
    public void setActive(boolean active) {
        this.setToolEnabled(active);
    }

    public boolean isToolEnabled() {
        return this.toolEnabled;
    }

    public void setToolEnabled(boolean toolEnabled) {
        boolean oldValue = this.toolEnabled;
        this.toolEnabled = toolEnabled;
        if (this.changeSupport != null) {
            this.changeSupport.firePropertyChange("toolEnabled", oldValue, toolEnabled);
        }

    }

    @Deprecated
    public void setEnabled(boolean enabled) {
        this.setToolEnabled(enabled);
    }
}
