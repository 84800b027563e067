package com.xk72.amf;

/**
 * A value whose content is not decoded, such as an AMF0 "unsupported" marker.
 */
public class AMFOpaqueValue implements AMFValue {

    /**
     * Shown both as the type name and as the value's text.
     */
    private final String type;

    public AMFOpaqueValue(String type) {
        this.type = type;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return type;
    }
}
