package com.xk72.amf;

/**
 * A decoded AMF value that is shown with a type name of its own, such as an object or an array.
 */
public interface AMFValue {

    /**
     * The name shown for the value's type, e.g. "Mixed Array".
     */
    String getType();
}
