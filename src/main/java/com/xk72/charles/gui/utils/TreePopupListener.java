/*
 * Shows an expand and collapse popup for the tree's selected paths when a platform popup trigger
 * occurs. Both press and release are checked because platforms differ in which of the two is the
 * trigger. The menu is shown at the event point, relative to the table.
 */
package com.xk72.charles.gui.utils;

import com.xk72.charles.gui.actions.CollapsePathAction;
import com.xk72.charles.gui.actions.ExpandPathAction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

final class TreePopupListener extends MouseAdapter {
  private JTree tree;
  private JTable table;

  TreePopupListener(JTree tree, JTable table) {
    super();
    this.tree = tree;
    this.table = table;
  }

  public final void mousePressed(MouseEvent event) {
    if (event.isPopupTrigger()) {
      this.showPopup(event);
    }

  }

  public final void mouseReleased(MouseEvent event) {
    if (event.isPopupTrigger()) {
      this.showPopup(event);
    }

  }

  /**
   * Clicking inside an existing multi-row selection keeps it. A click away from any row gives a
   * null path, which clears the selection, so showPopup then shows no menu.
   */
  private void selectPathAt(MouseEvent event) {
    TreePath path = this.tree.getPathForLocation(event.getX(), event.getY());
    if (!this.tree.isPathSelected(path)) {
      this.tree.setSelectionPath(path);
    }

  }

  private void showPopup(MouseEvent event) {
    this.selectPathAt(event);
    TreePath[] paths;
    // No menu appears with an empty selection or when ExpandPathAction.hasExpandablePaths rejects the paths.
    if ((paths = this.tree.getSelectionPaths()) != null && ExpandPathAction.hasExpandablePaths(this.tree, paths)) {
      JPopupMenu menu;
      (menu = new JPopupMenu()).add(new ExpandPathAction(this.tree, paths));
      menu.add(new CollapsePathAction(this.tree, paths));
      menu.show(this.table, event.getX(), event.getY());
    }

  }
}
