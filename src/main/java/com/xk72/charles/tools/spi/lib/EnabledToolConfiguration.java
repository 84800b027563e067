/*
 * Configuration exposing a read-write enabled flag for its tool.
 */
package com.xk72.charles.tools.spi.lib;

import com.xk72.charles.config.Configuration;

public interface EnabledToolConfiguration extends Configuration {
    boolean isToolEnabled();

    void setToolEnabled(boolean toolEnabled);
}
