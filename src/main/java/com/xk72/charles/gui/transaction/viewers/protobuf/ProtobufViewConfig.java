package com.xk72.charles.gui.transaction.viewers.protobuf;

/**
 * How to decode one side's body: where the settings came from, JSON or binary, the descriptor
 * set location, the message type, and delimited or not (null: try both).
 */
public class ProtobufViewConfig {

    private final AbstractProtocolBuffersViewer.ConfigLocation configLocation;
    private final boolean json;
    private final String descriptorUrl;
    private final String messageType;
    /**
     * Boxed so that null can mean try both delimited and not delimited.
     */
    private final Boolean delimited;

    public ProtobufViewConfig(AbstractProtocolBuffersViewer.ConfigLocation configLocation, boolean json, String descriptorUrl, String messageType,
                              Boolean delimited) {
        this.configLocation = configLocation;
        this.json = json;
        this.descriptorUrl = descriptorUrl;
        this.messageType = messageType;
        this.delimited = delimited;
    }

    public AbstractProtocolBuffersViewer.ConfigLocation getConfigLocation() {
        return configLocation;
    }

    public boolean isJson() {
        return json;
    }

    public String getDescriptorUrl() {
        return descriptorUrl;
    }

    public String getMessageType() {
        return messageType;
    }

    /**
     * Null when unset; callers must handle it and not unbox it directly.
     */
    public Boolean getDelimited() {
        return delimited;
    }
}
