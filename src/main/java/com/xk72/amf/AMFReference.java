package com.xk72.amf;

/**
 * A value sent as a reference to an object or array decoded earlier in the same message part.
 */
public class AMFReference implements AMFValue {

    /**
     * Shared, not copied. An object that refers to itself holds a reference to itself among its
     * members.
     */
    private final AMFValue source;

    public AMFReference(AMFValue source) {
        this.source = source;
    }

    /**
     * The object or array referred to.
     */
    public AMFValue getSource() {
        return source;
    }

    @Override
    public String getType() {
        return "Reference";
    }

    @Override
    public String toString() {
        return "Reference";
    }
}
