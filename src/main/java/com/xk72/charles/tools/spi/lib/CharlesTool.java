/*
 * Contract for each tool: activation state, listener registration, a name, init and update calls,
 * and its Configuration class.
 */
package com.xk72.charles.tools.spi.lib;

import com.xk72.charles.config.Configuration;

public interface CharlesTool {
    boolean isSupportsActivate();

    boolean isActivatable();

    boolean isActive();

    void activate(boolean active);

    String getName();

    void addToolListener(ToolListener listener);

    void removeToolListener(ToolListener listener);

    void init();

    void update();

    Class<? extends Configuration> getConfigurationClass();
}
