package com.xk72.charles.config;

/**
 * A value that may be kept by key in the user interface settings, and so saved with them.
 */
public interface UserInterfaceConfiguration$UserInterfaceProperty {
}
