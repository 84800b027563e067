package com.xk72.proxy.lib;

import com.xk72.proxy.http.HttpUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Parses URLs of any scheme the proxy meets, ws and wss among them.
 */
public final class UrlUtil {

    /**
     * The JDK has no handler for schemes such as ws and wss, and without one new URL throws
     * MalformedURLException; this handler lets any scheme parse.
     */
    private static final URLStreamHandler PARSE_ONLY = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) {
            throw new UnsupportedOperationException("URLs of the proxy are only parsed");
        }
    };

    private UrlUtil() {
    }

    /**
     * A URL from here can't open a connection: openConnection throws
     * UnsupportedOperationException.
     */
    public static URL parseUrl(String url) throws MalformedURLException {
        return new URL(null, url, PARSE_ONLY);
    }

    /**
     * The URL of the URI, parsed as parseUrl(String) does.
     */
    public static URL toURL(URI uri) throws MalformedURLException {
        return parseUrl(uri.toString());
    }

    /**
     * The default port of the URL's protocol, or -1 if it has none.
     */
    public static int defaultPortOf(URL url) {
        try {
            // A protocol that HttpUtils does not support gives -1 instead of an exception.
            return HttpUtils.defaultPortOf(url.getProtocol());
        } catch (HttpUtils.UnsupportedProtocolException e) {
            return -1;
        }
    }
}
