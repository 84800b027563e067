package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Protobuf Viewer Settings: whether descriptor sets read from a URL are kept, and for how long.
 */
@XStreamAlias("protobufConfiguration")
public class ProtobufConfiguration implements Configuration {

    /**
     * Descriptor sets are kept by default, and for a file that leaves this field out.
     */
    private boolean cacheDescriptors = true;
    /**
     * 3600 seconds is one hour.
     */
    private long heuristicTTL = 3600;

    public boolean isCacheDescriptors() {
        return cacheDescriptors;
    }

    public void setCacheDescriptors(boolean cacheDescriptors) {
        this.cacheDescriptors = cacheDescriptors;
    }

    /**
     * Seconds to keep a descriptor set whose response gave no caching headers.
     */
    public long getHeuristicTTL() {
        return heuristicTTL;
    }

    public void setHeuristicTTL(long heuristicTTL) {
        this.heuristicTTL = heuristicTTL;
    }
}
