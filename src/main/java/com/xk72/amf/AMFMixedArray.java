package com.xk72.amf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * An associative array (AMF0 ECMA array, or an AMF3 array with named entries). Entries keep the
 * order they were read in.
 */
public class AMFMixedArray extends LinkedHashMap<String, Object> implements AMFValue, AMFCollection {

    /**
     * A copy, so changing the list leaves the map alone. The order is insertion order.
     */
    public List<String> getKeysInOrder() {
        return new ArrayList<>(keySet());
    }

    @Override
    public String getType() {
        return "Mixed Array";
    }
}
