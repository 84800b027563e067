package com.xk72.charles.gui.transaction.viewers.protobuf;

/**
 * No descriptor set location is given.
 */
public class DescriptorMissingException extends Exception {

    public DescriptorMissingException() {
        // A fixed message; this exception carries no cause or location.
        super("No descriptor specified");
    }
}
