package com.xk72.protobuf;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

/**
 * Where descriptor sets (serialized FileDescriptorSet files, as written by protoc
 * --descriptor_set_out) are read from.
 */
public interface DescriptorSource {

    /**
     * Opens the descriptor set at a location, a URL such as http://host/api.desc or
     * file:/path/api.desc.
     */
    InputStream open(String location) throws IOException, URISyntaxException;
}
