package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.rpc.AMFRPC.AMFMethodList;
import com.xk72.charles.gui.transaction.viewers.lib.ValueNode;

/**
 * The method calls of an exchange: a row per call (the method), each with a Request row holding
 * its arguments and a response row holding its result ("onResult"), its fault ("onStatus") or
 * nothing while there is no response.
 */
public class AMFRPCTreeModel extends AMFTreeModel {

    public AMFRPCTreeModel(AMFMethodList methods) {
        super(methods);
    }

    @Override
    protected Object createChild(Object parent, int childIndex) {
        // List rows are the method calls, each labelled by its target.
        if (parent instanceof AMFMethodList) {
            AMFMethodList.AMFMethod method = ((AMFMethodList) parent).get(childIndex);
            return new ValueNode(method.getTarget(), method);
        } else if (parent instanceof AMFMethodList.AMFMethod) {
            AMFMethodList.AMFMethod method = (AMFMethodList.AMFMethod) parent;
            // Index 0 is the request; any other index is the response, and childCount allows only
            // index 1.
            if (childIndex == 0) {
                return new ValueNode("Request", method.getRequest().getData());
            }
            // The status label (onResult or onStatus) is used when set, else "Response". The data
            // stays null while there is no response.
            return new ValueNode(method.getStatus() != null ? method.getStatus() : "Response",
                    method.getResponse() != null ? method.getResponse().getData() : null);
        }
        return super.createChild(parent, childIndex);
    }

    @Override
    protected int childCount(Object object) {
        if (object instanceof AMFMethodList) {
            return ((AMFMethodList) object).size();
        } else if (object instanceof AMFMethodList.AMFMethod) {
            // There are always two rows, so the response row appears even before a response
            // exists.
            return 2;
        }
        return super.childCount(object);
    }

    @Override
    protected String typeNameOf(Object object) {
        // A method row shows the type "Method" and no value; its content is in its two child rows.
        return object instanceof AMFMethodList.AMFMethod ? "Method" : super.typeNameOf(object);
    }

    @Override
    protected Object formatValue(Object object) {
        return object instanceof AMFMethodList.AMFMethod ? null : super.formatValue(object);
    }
}
