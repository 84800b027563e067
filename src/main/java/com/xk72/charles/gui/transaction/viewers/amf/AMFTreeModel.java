/*
 * Tree-table model over decoded AMF data. childCount and createChild agree on a fixed shape per
 * type: a message has header and body, header and body parts have three labelled properties, mixed
 * arrays have one entry per key, and lists one per index. References and externalized objects show
 * their target's children. childAt keeps one array of children per parent, so repeated requests
 * return the same node objects. findPath searches the tree depth-first by identity to turn a value
 * into a TreePath. typeNameOf and formatValue give the type and value shown for each object.
 */
package com.xk72.charles.gui.transaction.viewers.amf;

import com.xk72.amf.AMFCollection;
import com.xk72.amf.AMFBodyPart;
import com.xk72.amf.AMFExternalizedObject;
import com.xk72.amf.AMFHeaderPart;
import com.xk72.amf.AMFMessage;
import com.xk72.amf.AMFMixedArray;
import com.xk72.amf.AMFOpaqueValue;
import com.xk72.amf.AMFReference;
import com.xk72.amf.AMFStream;
import com.xk72.amf.AMFTypedObject;
import com.xk72.amf.AMFValue;
import com.xk72.charles.gui.transaction.viewers.lib.BeanProperty;
import com.xk72.charles.gui.transaction.viewers.lib.ListProperty;
import com.xk72.charles.gui.transaction.viewers.lib.MapProperty;
import com.xk72.charles.gui.transaction.viewers.lib.ValueNode;
import com.xk72.charles.gui.transaction.viewers.lib.ValueTreeTableModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.TreePath;

public class AMFTreeModel extends ValueTreeTableModel {
    /**
     * Children per parent object, built lazily and kept so the same node objects come back on
     * every request. Keyed by identity: two equal collections are still two parents.
     */
    private final Map<Object, Object[]> cache = new IdentityHashMap<>();

    public AMFTreeModel(Object root) {
        super(root);
    }

    /**
     * Returns the path from the root to the node whose value is o, or null if none is found. The
     * value may be unwrapped from a ValueNode or from an externalized object's data. findPathTo
     * returns the deepest node first, so the list is reversed: for example [leaf, mid, root]
     * becomes the path root, mid, leaf.
     */
    public final TreePath findPath(Object o) {
        List<Object> objects;
        // The visited set compares by identity, so each node object is searched at most once, even
        // when equal objects appear in several places.
        if ((objects = findPathTo(getRoot(), o, Collections.newSetFromMap(new IdentityHashMap<>()))) != null) {
            Object[] nodes = new Object[objects.size()];
            for (int i = 0; i < nodes.length; i++) {
                nodes[i] = objects.get(objects.size() - i - 1);
            }
            return new TreePath(nodes);
        } else {
            return null;
        }
    }

    // returns the path from the found node back up to parent, deepest node first
    private List<Object> findPathTo(Object parent, Object child, Set<Object> visitedNodes) {
        // Marking the parent before walking its children stops a reference that leads back to an
        // ancestor from recursing forever.
        visitedNodes.add(parent);

        int childCount = getChildCount(parent);

        for (int x = 0; x < childCount; x++) {
            Object o = getChild(parent, x);
            Object node = o;

            if (o instanceof ValueNode) {
                o = ((ValueNode) o).getValue();
            }
            // An externalized object is matched by its data only when the object itself is not the
            // target.
            if (o != child && o instanceof AMFExternalizedObject) {
                o = ((AMFExternalizedObject) o).getData();
            }
            // A match returns [child node, parent]; each level of recursion on the way up then
            // appends its own parent.
            if (o == child) {
                ArrayList<Object> objects = new ArrayList<>();
                objects.add(node);
                objects.add(parent);
                return objects;
            } else {
                List<Object> list;
                // The first match in child order wins, and a node already visited through another
                // route is skipped.
                if (!visitedNodes.contains(node) && (list = findPathTo(node, child, visitedNodes)) != null) {
                    list.add(parent);
                    return list;
                }
            }
        }

        return null;
    }

    @Override
    protected String typeNameOf(Object object) {
        // AMF values name their own type first, so the checks below only see non-AMF-value
        // objects; a plain collection gets an empty name.
        if (object instanceof AMFValue) {
            return ((AMFValue) object).getType();
        } else if (object instanceof AMFStream) {
            return "Stream";
        } else if (object instanceof AMFMessage) {
            return "Message";
        } else if (object instanceof AMFBodyPart) {
            return "Body Part";
        } else if (object instanceof AMFHeaderPart) {
            return "Header Part";
        } else if (object instanceof Collection) {
            return "";
        } else {
            return super.typeNameOf(object);
        }
    }

    @Override
    protected Object formatValue(Object object) {
        // A typed object shows its class name, while parts, messages, collections and opaque
        // values show no value.
        if (object instanceof AMFTypedObject) {
            return ((AMFTypedObject) object).getName();
        } else if (object instanceof AMFBodyPart || object instanceof AMFHeaderPart || object instanceof AMFMessage || object instanceof AMFCollection || object instanceof AMFOpaqueValue) {
            return null;
        } else if (object instanceof AMFReference) {
            AMFValue target;
            // A reference shows its source's formatted value, or the base formatting of the
            // reference itself when it has no source.
            if ((target = ((AMFReference) object).getSource()) != null) {
                return formatValue(target);
            } else {
                return super.formatValue(object);
            }
        } else {
            return super.formatValue(object);
        }
    }

    @Override
    protected final Object childAt(Object parent, int childIndex) {
        Object[] children;
        // On first access the array is sized from getChildCount(parent) and that size is kept; a
        // childIndex at or past it throws ArrayIndexOutOfBoundsException.
        if ((children = cache.get(parent)) == null) {
            children = new Object[getChildCount(parent)];
            cache.put(parent, children);
        }
        // A null slot means not built yet, so a createChild result of null, for example message
        // index 2, is retried on every request.
        if (children[childIndex] == null) {
            children[childIndex] = createChild(parent, childIndex);
        }
        return children[childIndex];
    }

    protected Object createChild(Object parent, int childIndex) {
        // Each branch must produce exactly the children that childCount reports for the same type,
        // or cached slots and rows disagree.
        if (parent instanceof AMFMessage) {
            switch (childIndex) {
                case 0:
                    return new ValueNode("Header", ((AMFMessage) parent).getHeader());
                case 1:
                    return new ValueNode("Body", ((AMFMessage) parent).getBody());
                default:
                    return null;
            }
        } else if (parent instanceof AMFBodyPart) {
            switch (childIndex) {
                case 0:
                    return new BeanProperty("Target", parent, "target");
                case 1:
                    return new BeanProperty("Response", parent, "response");
                // Any index past 1 maps to the content field; childCount reports 3 for this
                // type.
                default:
                    return new BeanProperty("Content", parent, "data");
            }
        } else if (parent instanceof AMFHeaderPart) {
            switch (childIndex) {
                case 0:
                    return new BeanProperty("Name", parent, "name");
                case 1:
                    return new BeanProperty("Must Understand", parent, "mustUnderstand");
                default:
                    return new BeanProperty("Content", parent, "content");
            }
        } else if (parent instanceof AMFMixedArray) {
            AMFMixedArray mixedArray;
            // An externalized object shows its data's children when the data is a collection,
            // otherwise a single unlabelled node holding the data; childCount mirrors this with
            // 1.
            if (parent instanceof AMFExternalizedObject) {
                Object data;
                if ((data = ((AMFExternalizedObject) parent).getData()) instanceof AMFCollection) {
                    return getChild(data, childIndex);
                } else {
                    return new ValueNode("", data);
                }
            } else {
                // isDynamic is false only for a typed object whose class definition is not
                // dynamic; any other mixed array is passed as dynamic.
                boolean isDynamic = true;
                if (parent instanceof AMFTypedObject && !((AMFTypedObject) parent).getClassDefinition().isDynamic()) {
                    isDynamic = false;
                }
                // The child index picks a key by its position in getKeysInOrder, so entries appear
                // in that key order.
                String key = (String) (mixedArray = (AMFMixedArray) parent).getKeysInOrder().get(childIndex);
                return new MapProperty(key, mixedArray, isDynamic);
            }
        } else if (parent instanceof List) {
            // List elements are labelled by index, for example [0] and [1].
            return new ListProperty("[" + childIndex + "]", (List) parent, childIndex);
        } else if (parent instanceof AMFReference) {
            // A reference shows its source's children; with no source childCount gives 0, so
            // this branch is not reached then.
            return getChild(((AMFReference) parent).getSource(), childIndex);
        } else {
            // Other types have no children; childCount reports 0 for them.
            return null;
        }
    }

    @Override
    protected int childCount(Object object) {
        if (object instanceof AMFMessage) {
            return 2;
        } else if (object instanceof AMFBodyPart) {
            return 3;
        } else if (object instanceof AMFHeaderPart) {
            return 3;
        } else if (object instanceof AMFCollection) {
            AMFCollection collection;
            // The same rule as in createChild: the data's child count when the data is a
            // collection, otherwise 1 for its single node.
            if ((collection = (AMFCollection) object) instanceof AMFExternalizedObject) {
                Object data;
                if ((data = ((AMFExternalizedObject) collection).getData()) instanceof AMFCollection) {
                    return getChildCount(data);
                } else {
                    return 1;
                }
            } else {
                // A plain AMF collection has one child per element.
                return collection.size();
            }
        } else if (object instanceof Collection) {
            return ((Collection) object).size();
        } else if (object instanceof AMFReference) {
            AMFValue target;
            if ((target = ((AMFReference) object).getSource()) != null) {
                // A reference counts its source's children, and a reference with no source is a
                // leaf.
                return getChildCount(target);
            } else {
                return 0;
            }
        } else {
            // Any other object is a leaf.
            return 0;
        }
    }

}
