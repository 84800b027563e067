/*
 * Shows an Any-style message in the tree: it finds a string type_url field and a bytes value field
 * and shows the value decoded as an embedded message, using model.resolveAny. A change to the type
 * URL invalidates the value child so that it is rebuilt with the new type. When values are read
 * back, an embedded node is turned back into bytes. Either field may be null, and each use checks
 * for that first.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.xk72.protobuf.MessageContext;

public final class AnyMessageField extends MessageFieldNode {
  private final Descriptors.FieldDescriptor typeUrlField;
  private final Descriptors.FieldDescriptor valueField;
  private MessageTreeTableModel model;

  public AnyMessageField(final MessageTreeTableModel model,
                         final MessageContext context,
                         final ParentMessageNode parentNode,
                         final Descriptors.FieldDescriptor field,
                         final String path,
                         final boolean viewValues,
                         final Message message) {
    super(model, context, parentNode, field, path, viewValues, message);
    this.model = model;

    typeUrlField = fieldOfType(Descriptors.FieldDescriptor.Type.STRING, message.getDescriptorForType().findFieldByName("type_url"));
    valueField = fieldOfType(Descriptors.FieldDescriptor.Type.BYTES, message.getDescriptorForType().findFieldByName("value"));
  }

  @Override
  public void onFieldChanged(final Descriptors.FieldDescriptor field) {
    super.onFieldChanged(field);

    if (field.equals(typeUrlField)) {
      if (valueField != null) {
        invalidateField(valueField);
      }
    }
  }

  @Override
  protected final MessageTreeNode createNode(final Descriptors.FieldDescriptor field,
                                             final String path,
                                             final FieldValues values) {
    if (field.equals(valueField)) {
      if (typeUrlField != null) {
        // Any failure while resolving or decoding is swallowed, and the value falls back to the
        // plain node from the superclass.
        try {
          final String typeUrl = (String) values.getValue(typeUrlField);

          final ByteString encodedMessage = (ByteString) values.getValue(field);
          final ResolvedAnyType messageType = model.resolveAny(typeUrl, encodedMessage);
          return model.createMessageNode(
            messageType.getMessageType(), this, field, path, true,
            messageType.getMessage());
        } catch (Exception e) {
          // ignore
        }
      }
    }
    return super.createNode(field, path, values);
  }

  @Override
  protected final Object getFieldValue(Descriptors.FieldDescriptor field, ValueNode node) {
    if (field.equals(valueField) &&
      node instanceof EmbeddedMessageNode) {
      // The embedded message is re-encoded as a ByteString, so the parent sees bytes in the value
      // field as before.
      return ((Message) node.getRawValue()).toByteString();
    }

    return super.getFieldValue(field, node);
  }
}
