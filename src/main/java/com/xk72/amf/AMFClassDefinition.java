package com.xk72.amf;

import java.util.List;

/**
 * The traits of an object: its class name ("" for an anonymous object), whether it takes dynamic
 * members, whether it writes itself (externalizable), and its sealed member names.
 */
public class AMFClassDefinition {

    private final String name;
    private final boolean dynamic;
    private final boolean externalizable;
    /**
     * Sealed member names, in the order their values are read; a dynamic class may have more
     * members after them.
     */
    private final List<String> members;

    /**
     * The list is kept as given, not copied. AMF0 objects pass an empty list.
     */
    public AMFClassDefinition(String name, boolean dynamic, boolean externalizable, List<String> members) {
        this.name = name;
        this.dynamic = dynamic;
        this.externalizable = externalizable;
        this.members = members;
    }

    public String getName() {
        return name;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public boolean isExternalizable() {
        return externalizable;
    }

    public List<String> getMembers() {
        return members;
    }
}
