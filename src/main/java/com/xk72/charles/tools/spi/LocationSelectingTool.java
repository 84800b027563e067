/*
 * Contract for a named tool that can report, select and deselect locations and switch on a
 * preference for selected hosts.
 */
package com.xk72.charles.tools.spi;

import com.xk72.common.net.Location;

public interface LocationSelectingTool {
    String getName();

    boolean isSelectedLocation(Location location);

    boolean selectLocation(Location location);

    boolean deselectLocation(Location location);

    void activatePreferSelectedHosts();
}
