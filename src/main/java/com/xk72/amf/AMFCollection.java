package com.xk72.amf;

/**
 * A decoded AMF value that holds other values: an object, a mixed array or an array.
 */
public interface AMFCollection {

    /**
     * The number of entries held: members for an object, elements for an array.
     */
    int size();
}
