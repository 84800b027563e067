package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.proxy.ProxyListener;

/**
 * The part of a tool that acts on the traffic through the proxy.
 */
public interface CharlesToolFilter extends ProxyListener {

    /**
     * Takes up the tool's settings as they are now.
     */
    void update(Configuration configuration);

    /**
     * Filters with a lower order see each stage of a transaction first.
     */
    int getOrder();
}
