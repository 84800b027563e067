package com.xk72.charles.lib;

/**
 * A named part and its encoded bytes, such as one field of a form.
 */
public interface EncodedPart {

    /**
     * The name.
     */
    String getPartName();

    /**
     * The encoded bytes.
     */
    byte[] getEncodedBytes();
}
