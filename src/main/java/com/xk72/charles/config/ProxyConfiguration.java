package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The settings of the proxy server.
 */
@XStreamAlias("proxyConfiguration")
public class ProxyConfiguration extends com.xk72.proxy.core.ProxyServerConfig {
}
