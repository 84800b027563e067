/*
 * Handles the mouse for a JTreeTable of message nodes. A pop-up trigger shows the context menu;
 * both press and release are checked because platforms differ on which one triggers. A double
 * click shows the clicked node's tooltip text in a PopupTableCellViewer, unless the context menu
 * is open, which popupVisible tracks through PopupVisibilityListener.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.lib.table.PopupTableCellViewer;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.session.popups.AbstractModelNodePopupMenu;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public final class PopupMenuMouseHandler extends MouseAdapter {
  private final AbstractModelNodePopupMenu popupMenu;
  /**
   * Written by PopupVisibilityListener as the menu opens and closes.
   */
  volatile boolean popupVisible = false;

  public PopupMenuMouseHandler(final AbstractModelNodePopupMenu popupMenu) {
    this.popupMenu = popupMenu;
    this.popupMenu.addPopupMenuListener(new PopupVisibilityListener(this));
  }

  @Override
  public final void mousePressed(final MouseEvent e) {
    if (e.isPopupTrigger()) {
      this.popupMenu.show(e);
    }
  }

  @Override
  public final void mouseReleased(final MouseEvent e) {
    if (e.isPopupTrigger()) {
      this.popupMenu.show(e);
    }
  }

  @Override
  public final void mouseClicked(final MouseEvent e) {
    final JTreeTable tree;
    final Object valueAt;

    // The event source must be a JTreeTable; any other source throws ClassCastException.
    tree = (JTreeTable) e.getSource();
    if (!popupVisible &&
      e.getClickCount() == 2) {
      final Point p = e.getPoint();
      final int row = tree.rowAtPoint(p);
      // a click below the last row is on no row (-1)
      if (row >= 0 && (valueAt = tree.getValueAt(row, 0)) != null &&
        (valueAt instanceof MessageTreeNode)) {
        final String v;
        // A null tooltip is shown as an empty string.
        PopupTableCellViewer.showValue((v = ((MessageTreeNode) valueAt)
          .getTooltip()) == null ? "" : v, p, tree);
      }
    }
  }
}
