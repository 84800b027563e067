/*
 * Named value shown as one row by ValueTreeTableModel; the value may itself be another ValueNode,
 * which the model unwraps.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

public class ValueNode {

    /**
     * Protected so that MapProperty can rename the node when its key changes.
     */
    protected String name;
    /**
     * Both stay null unless given to the four-argument constructor; null lets the model work out
     * the Type and Value cells from the value.
     */
    private String typeName;
    private Object value;
    private Object displayValue;

    public ValueNode(String s, Object o) {
        name = s;
        value = o;
    }

    public ValueNode(String s, Object o, String typeName, Object displayValue) { //typeName and displayValue override the Type and Value columns
        name = s;
        value = o;
        this.typeName = typeName;
        this.displayValue = displayValue;
    }

    /**
     * Returns only the name, not the value.
     */
    public String toString() {
        return name;
    }

    public final Object getValue() {
        return value;
    }

    public final void updateValue(Object value) {
        this.value = value;
    }

    public final Object getDisplayValue() {
        return displayValue;
    }

    public final String getTypeName() {
        return typeName;
    }

    public final String getName() {
        return name;
    }
}
