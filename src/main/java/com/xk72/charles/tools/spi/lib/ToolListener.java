/*
 * Callback told when a tool is activated or deactivated.
 */
package com.xk72.charles.tools.spi.lib;

public interface ToolListener {
    void toolActivated(CharlesTool tool);

    void toolDeactivated(CharlesTool tool);
}
