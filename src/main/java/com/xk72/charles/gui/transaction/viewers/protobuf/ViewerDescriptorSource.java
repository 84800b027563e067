package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.protobuf.DescriptorSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;

/**
 * Reads descriptor sets for the viewers from their URL (http, https or file). A location that is
 * not an absolute URI fails with IllegalArgumentException "URI is not absolute".
 */
public class ViewerDescriptorSource implements DescriptorSource {

    @Override
    public InputStream open(String location) throws IOException, URISyntaxException {
        URLConnection connection = new URI(location).toURL().openConnection();
        // Timeouts are in milliseconds: 10 s to connect and 30 s for each read, so an unresponsive
        // server can't stall the viewer indefinitely.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        return connection.getInputStream();
    }
}
