package com.xk72.charles.config;

/**
 * A part of the user's settings, such as the settings of one tool.
 */
public interface Configuration {
}
