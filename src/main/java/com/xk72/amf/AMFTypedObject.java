package com.xk72.amf;

/**
 * An object: its members by name, and its class definition.
 */
public class AMFTypedObject extends AMFMixedArray {

    private final AMFClassDefinition classDefinition;

    /**
     * AMF0 anonymous objects get a dynamic definition named "". AMF0 typed objects get a sealed
     * one with no member names.
     */
    public AMFTypedObject(AMFClassDefinition classDefinition) {
        this.classDefinition = classDefinition;
    }

    /**
     * The class name; "" for an anonymous object.
     */
    public String getName() {
        return classDefinition.getName();
    }

    public AMFClassDefinition getClassDefinition() {
        return classDefinition;
    }

    @Override
    public String getType() {
        return "Object";
    }
}
