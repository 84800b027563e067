package com.xk72.common.net;

import com.xk72.common.DnjX.Enableable;

/**
 * A location pattern that can be switched on and off.
 */
public interface tfwl extends Enableable, Cloneable {

    Location getLocation();
}
