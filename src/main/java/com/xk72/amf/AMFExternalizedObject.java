package com.xk72.amf;

/**
 * An object of an externalizable class, which writes its own data instead of members, e.g. a
 * flex.messaging.io.ArrayCollection holding an array.
 */
public class AMFExternalizedObject extends AMFTypedObject {

    /**
     * The one value the class wrote. The member map stays empty, because no members are sent.
     */
    private Object data;

    public AMFExternalizedObject(AMFClassDefinition classDefinition) {
        super(classDefinition);
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String getType() {
        return "Externalized Object";
    }
}
