/*
 * Exposes one map entry as an editable property whose name is also its key, so that the value and,
 * when the constructor allows it, the key can be changed in the map.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import java.util.Map;

public final class MapProperty extends ValueNode implements Property {

    private final Map<String, Object> map;
    private String key;
    private Class<?> type;
    private boolean keyEditable;

    /**
     * The value is looked up under s, so a missing key gives a null value and a null type.
     */
    public MapProperty(String s, Map<String, Object> map, boolean canEditKey) {
        super(s, map.get(s));
        this.map = map;
        this.key = s;
        type = (getValue() != null ? getValue().getClass() : null); 
        keyEditable = canEditKey;
    }

    public final void setValue(Object value) {
        map.put(key, value);
        updateValue(map.get(key));
    }

    public final Class<?> getType() {
        return type;
    }

    /**
     * Moves the entry: the value is removed under the old key and put under the new one, and the
     * node is renamed. Renaming a to b when b already exists overwrites b's value; if a was
     * absent, null is stored under b.
     */
    public final void setKey(String key) {
        if (!key.equals(this.key)) {
            Object o = map.remove(this.key);
            this.key = key;
            map.put(this.key, o);
            name = key;
        }
    }

    public final boolean isKeyEditable() {
        return keyEditable;
    }

    public final boolean isEditable() {
        return true;
    }

    public final void setType(Class<?> aClass) {
        type = aClass;
    }
}
