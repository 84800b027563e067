/*
 * Tree-table node that shows a bean property and writes edits back to the bean through a
 * BeanProperty.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;

public class PropertyTreeTableNode extends DefaultTreeTableNode {

    private final BeanProperty property;

    public PropertyTreeTableNode(BeanProperty property) {
        super(property.getName(), property.getValue());
        this.property = property;
    }

    public PropertyTreeTableNode(String s, Object o, String propertyName) {
        this(new BeanProperty(s, o, propertyName));
    }

    /**
     * After the bean is written, the node's own value is copied from the property's reread value
     * so the two agree.
     */
    public void writeValue(Object o) {
        property.setValue(o);
        setValue(property.getValue());
    }
}
