/*
 * A leaf tree row with a fixed label and text value. The value also serves as the tooltip, so a
 * double click through PopupMenuMouseHandler shows it. It has no children.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

public final class ProtobufNode extends SimpleTreeNode {
  private final String name;
  private final String value;

  public ProtobufNode(MessageTreeTableModel model, final MessageTreeNode parent, final String id, final String name, final String value) {
    super(model, parent, id);
    this.name = name;
    this.value = value;
  }

  /**
   * Nothing to build, since the node is a leaf with its values fixed at construction.
   */
  @Override
  public void init() {
  }

  @Override
  public String getLabel() {
    return name;
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public String getTooltip() {
    // The tooltip is the value, which is what the double-click viewer displays.
    return value;
  }

  @Override
  public boolean isLeaf() {
    return true;
  }

  @Override
  public int getChildCount() {
    return 0;
  }

  @Override
  protected MessageTreeNode[] getChildren() {
    return MessageTreeTableModel.EMPTY_NODES;
  }
}
