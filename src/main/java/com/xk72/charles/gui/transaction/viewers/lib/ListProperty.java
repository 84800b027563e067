/*
 * Exposes one slot of a list as an editable property under a caller-given name, writing changes
 * straight into the list.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import java.util.List;

public final class ListProperty extends ValueNode implements Property {

    private final List<Object> list;
    private final int index;
    private Class<?> type;

    /**
     * The list must already hold index i; the type starts as the runtime class of the element
     * there, or null for a null element.
     */
    public ListProperty(String s, List<Object> list, int i) {
        super(s, list.get(i));
        this.list = list;
        this.index = i;
        this.type = (getValue() != null ? getValue().getClass() : null);
    }

    /**
     * Rereads the slot after writing, so the node holds what the list stored. The index is fixed,
     * so after inserts or removals it refers to whatever element now sits there.
     */
    public final void setValue(Object value) {
        list.set(index, value);
        updateValue(list.get(index));
    }

    public final Class<?> getType() {
        return type;
    }

    public final boolean isEditable() {
        return true;
    }

    public final void setType(Class<?> aClass) {
        type = aClass;
    }
}
