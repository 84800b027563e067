package com.xk72.amf;

import java.util.ArrayList;

/**
 * A dense array (AMF0 strict array, an AMF3 array without named entries, or an AMF3 vector).
 */
public class AMFArray extends ArrayList<Object> implements AMFValue, AMFCollection {

    /**
     * The type name shown for a dense array or vector.
     */
    @Override
    public String getType() {
        return "Array";
    }
}
