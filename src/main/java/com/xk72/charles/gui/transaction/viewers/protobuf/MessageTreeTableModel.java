/*
 * Adapts decoded protobuf messages to a three-column tree table. A hidden root makes one node per
 * message when it is first used. The factory methods pick the node class from the value: Any
 * messages, other messages, or plain values. Table queries are passed on to the nodes, and column
 * 0 returns the node itself for the tree to draw. getMessages reads each top node's raw value
 * back, so edits made in the nodes come out in the returned messages.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.xk72.charles.gui.lib.treetable.TreeTableModel;
import com.xk72.protobuf.MessageContext;
import com.xk72.protobuf.MessageTypeParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * The tree of decoded messages: Name, Type and Value columns. Its hidden root holds one node per
 * message of the body.
 */
public class MessageTreeTableModel implements TreeTableModel {

    public static final MessageTreeNode[] EMPTY_NODES = new MessageTreeNode[0];

    /**
     * Index order matters: getValueAt and getColumnClass treat 0 as the tree column, 1 as Type and
     * any other index as Value.
     */
    private static final String[] COLUMNS = { "Name", "Type", "Value" };

    private final MessageContext context;
    private final SimpleTreeNode root;
    private final List<TreeModelListener> listeners = new ArrayList<>();

    public MessageTreeTableModel(MessageContext context, List<Message> messages, boolean viewValues) {
        this.context = context;
        this.root = new SimpleTreeNode(this, null, "") {
            @Override
            public void init() {
                // A lone message is labelled with its type's simple name, e.g. "Order"; three
                // messages become "Order[0]", "Order[1]" and "Order[2]". The name also serves as
                // the node's path, and top nodes get no parent node and no field.
                for (int i = 0; i < messages.size(); i++) {
                    Message message = messages.get(i);
                    String name = message.getDescriptorForType().getName();
                    add(createMessageNode(message.getDescriptorForType(), null, null, messages.size() == 1 ? name : name + "[" + i + "]",
                            viewValues, message));
                }
            }

            @Override
            public String getLabel() {
                return "";
            }

            @Override
            public Object getValue() {
                return "";
            }

            @Override
            public String getTooltip() {
                return null;
            }
        };
    }

    /**
     * The messages of the body with the values as edited.
     */
    public List<Message> getMessages() {
        List<Message> messages = new ArrayList<>();
        for (MessageTreeNode node : root.getChildren()) {
            // getRawValue gives the message as edited; for a MessageFieldNode that is the original
            // message until one of its fields changes.
            messages.add((Message) ((ValueNode) node).getRawValue());
        }
        return messages;
    }

    /**
     * The message in an Any value, decoded with the type named by the part of its type_url after
     * the last '/'.
     */
    public ResolvedAnyType resolveAny(String typeUrl, ByteString value) throws Exception {
        // With "type.googleapis.com/pkg.Foo" the lookup name is "pkg.Foo"; a URL with no '/' gives
        // lastIndexOf -1, so the whole string is used. Only the first parsed message is kept.
        MessageTypeParser parser = context.getRegistry().findMessageType(typeUrl.substring(typeUrl.lastIndexOf('/') + 1));
        List<Message> messages = parser.parse(value.newInput(), false);
        return new ResolvedAnyType(parser.getDescriptor(), messages.get(0));
    }

    public MessageTreeNode createMessageNode(Descriptors.Descriptor type, ParentMessageNode parent, Descriptors.FieldDescriptor field, String path,
                                             boolean viewValues, Message message) {
        if (type.getFullName().equals("google.protobuf.Any")) {
            return new AnyMessageField(this, context, parent, field, path, viewValues, message);
        }
        return new MessageFieldNode(this, context, parent, field, path, viewValues, message);
    }

    MessageTreeNode createValueNode(Descriptors.FieldDescriptor field, MessageTreeNode parent, String path, String label, Object value,
                                    boolean viewValues) {
        // A message value becomes a message node under its own descriptor, so the parent must then
        // be a ParentMessageNode or the cast throws ClassCastException; any other value becomes a
        // ValueNode.
        if (value instanceof Message) {
            return createMessageNode(((Message) value).getDescriptorForType(), (ParentMessageNode) parent, field, path, viewValues, (Message) value);
        }
        return new ValueNode(this, parent, path, field, label, value, viewValues);
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index) {
        return ((MessageTreeNode) parent).getChildren()[index];
    }

    @Override
    public int getChildCount(Object parent) {
        return ((MessageTreeNode) parent).getChildCount();
    }

    @Override
    public boolean isLeaf(Object node) {
        return ((MessageTreeNode) node).isLeaf();
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        // Uses equals over the child array, so the result is -1 when the object is not a child of
        // that parent.
        return Arrays.asList(((MessageTreeNode) parent).getChildren()).indexOf(child);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(l);
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        // Column 0 reports TreeTableModel.class so the table renders that column with the tree.
        return column == 0 ? TreeTableModel.class : String.class;
    }

    @Override
    public Object getValueAt(Object node, int column) {
        // The tree column gets the node itself, which is shown through its label; a null node
        // gives null for every column.
        if (column == 0 || node == null) {
            return node;
        }
        return column == 1 ? ((MessageTreeNode) node).getType() : ((MessageTreeNode) node).getValue();
    }

    @Override
    public boolean isCellEditable(Object node, int column) {
        // Only the tree column reports editable; Type and Value cells are never edited through
        // this model.
        return column == 0;
    }

    @Override
    public void setValueAt(Object value, Object node, int column) {
    }
}
