/*
 * Exposes one named JavaBean property of an object as a ValueNode, reading it through reflection
 * when built and writing it through the bean's setter in setValue.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

public class BeanProperty extends ValueNode implements Property {

    private final Object bean;
    private final String propertyName;

    public BeanProperty(String s, Object o, String propertyName) {
        super(s, readProperty(o, propertyName));
        bean = o;
        this.propertyName = propertyName;
    }

    /**
     * The two-argument PropertyDescriptor constructor needs both a standard getter and a setter
     * for the name, so a read-only property fails here too. Every reflection failure is rethrown
     * unchecked, and an exception thrown by the getter itself arrives wrapped in
     * InvocationTargetException.
     */
    private static Object readProperty(Object o, String propertyName) {
        try {
            return new PropertyDescriptor(propertyName, o.getClass()).getReadMethod().invoke(o, (Object[]) null);
        } catch (IntrospectionException e) {
            throw new RuntimeException("Failed to instrospect property", e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Failed to instrospect property", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Failed to instrospect property", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Failed to instrospect property", e);
        }
    }

    /**
     * After the setter runs, the getter is read again, so the stored value is what the bean now
     * reports rather than the argument passed in.
     */
    public final void setValue(Object value) {
        try {
            new PropertyDescriptor(propertyName, bean.getClass()).getWriteMethod().invoke(bean, value);
        } catch (IntrospectionException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        updateValue(readProperty(bean, propertyName));
    }

    /**
     * Taken from the descriptor's declared property type, so it does not depend on the current
     * value being non-null.
     */
    public final Class<?> getType() {
        try {
            PropertyDescriptor pd = new PropertyDescriptor(propertyName, bean.getClass());
            return pd.getPropertyType();
        } catch (IntrospectionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reports false even though setValue writes through to the bean.
     */
    public final boolean isEditable() {
        return false;
    }

    /**
     * The type comes from the bean's class and cannot be replaced.
     */
    public final void setType(Class<?> aClass) {
        throw new UnsupportedOperationException();
    }
}
