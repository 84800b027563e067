package com.xk72.common.net;

import com.xk72.common.util.Enableable;

/**
 * A location pattern that can be switched on and off.
 */
public interface LocationPattern extends Enableable, Cloneable {

    /**
     * The pattern's parts, where a null part is not given.
     */
    Location getLocation();
}
