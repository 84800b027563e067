/*
 * Value held by a tree node that can be read, written and given a type; bean, list and map entries
 * implement it.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

public interface Property {
    Object getValue();
    void setValue(Object value);
    Class<?> getType();
    void setType(Class<?> type);
    boolean isEditable();
}
