/*
 * Three-column tree-table model (Name, Type, Value) over values that may be wrapped in ValueNodes.
 * This class unwraps nodes and fills the Type and Value cells, while subclasses supply the
 * children of a raw value.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Date;

public abstract class ValueTreeTableModel extends com.xk72.charles.gui.lib.treetable.AbstractTreeTableModel {

    public ValueTreeTableModel(Object o) {
        super(o);
    }

    public final int getColumnCount() {
        return 3;
    }

    /**
     * Column 0 reports the TreeTableModel class; the other columns are plain text.
     */
    public final Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return com.xk72.charles.gui.lib.treetable.TreeTableModel.class;
            default:
                return String.class;
        }
    }

    public final String getColumnName(int columnIndex) {
        if (columnIndex == 0) {
            return "Name";
        } else if (columnIndex == 1) {
            return "Type";
        } else {
            return "Value";
        }
    }

    /**
     * Column 0 returns the node itself. For the other columns the ValueNode chain is followed
     * until a node supplies an override for that column or a plain value is reached. Example: node
     * a holding node b holding 5, neither with overrides, gives Integer and 5; if b had type name
     * X, Type shows X while Value still shows 5. A chain ending in null gives Null and an empty
     * string.
     */
    public final Object getValueAt(Object node, int columnIndex) {
        if (columnIndex == 0) {
            return node;
        } else {
            Object nodeValue = node;
            while (nodeValue != null && nodeValue instanceof ValueNode) {
                if (columnIndex == 1 && ((ValueNode) nodeValue).getTypeName() != null) {
                    return ((ValueNode) nodeValue).getTypeName();
                } else if (columnIndex == 2 && ((ValueNode) nodeValue).getDisplayValue() != null) {
                    return ((ValueNode) nodeValue).getDisplayValue();
                } else {
                    nodeValue = ((ValueNode) nodeValue).getValue();
                }
            }

            if (nodeValue != null) {
                if (columnIndex == 1) {
                    return typeNameOf(nodeValue);
                } else {
                    return formatValue(nodeValue);
                }
            } else {
                if (columnIndex == 1) {
                    return "Null";
                } else {
                    return "";
                }
            }
        }
    }

    /**
     * Integer and Long are tested before Number, so other numbers such as Double or BigDecimal
     * show as Number; any other class shows its fully qualified name.
     */
    protected String typeNameOf(Object value) {
        if (value instanceof Boolean) {
            return "Boolean";
        } else if (value instanceof String) {
            return "String";
        } else if (value instanceof Integer) {
            return "Integer";
        } else if (value instanceof Long) {
            return "Long";
        } else if (value instanceof Number) {
            return "Number";
        } else if (value instanceof Date) {
            return "Date";
        } else {
            return value.getClass().getName();
        }
    }

    /**
     * A new DecimalFormat in the default locale is built on each call, so 1234567.25 shows as
     * 1234567.25 and 1e20 as 100000000000000000000, with the decimal separator following that
     * locale. NaN is returned as literal text before formatting, and collections give null rather
     * than a listing of their elements.
     */
    protected Object formatValue(Object nodeValue) {
        Object result;

        // Numbers are shown in full, without grouping or exponent
        if (nodeValue instanceof Number) {

            if (nodeValue instanceof Double && ((Double) nodeValue).isNaN()) {
                return "NaN";
            }

            DecimalFormat df = new DecimalFormat();
            df.setMinimumFractionDigits(0);
            df.setMaximumFractionDigits(Integer.MAX_VALUE);
            df.setMinimumIntegerDigits(1);
            df.setMaximumIntegerDigits(Integer.MAX_VALUE);
            df.setGroupingUsed(false);

            result = df.format(nodeValue);
        } else if (nodeValue instanceof Collection<?>) {
            result = null;
        } else {
            result = nodeValue.toString();
        }

        return result;
    }

    /**
     * Every ValueNode layer is unwrapped, ignoring overrides, so childAt only ever sees the raw
     * value, never a ValueNode.
     */
    public final Object getChild(Object node, int index) {
        Object nodeValue = node;
        while (nodeValue instanceof ValueNode) {
            nodeValue = ((ValueNode) nodeValue).getValue();
        }

        return childAt(nodeValue, index);
    }

    protected abstract Object childAt(Object nodeValue, int index);

    /**
     * Unwraps the same way as getChild, so both methods work on the same raw value.
     */
    public final int getChildCount(Object node) {
        Object nodeValue = node;
        while (nodeValue instanceof ValueNode) {
            nodeValue = ((ValueNode) nodeValue).getValue();
        }

        return childCount(nodeValue);
    }

    protected abstract int childCount(Object nodeValue);
}
