/*
 * Contract for a named tool that uses locations and reports which.
 */
package com.xk72.charles.tools.spi;

import com.xk72.common.net.Location;

public interface LocationUsingTool {
    String getName();

    void useLocation(Location location);

    boolean isUsingLocation(Location location);
}
