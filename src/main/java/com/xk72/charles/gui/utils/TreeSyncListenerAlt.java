/*
 * Mirrors expand and collapse events from the source tree onto the target tree. Each event's path
 * is translated by TreeExpansion.mapPath when linked is true, or by TreeExpansion.mapRow
 * otherwise, and a null translation is ignored.
 */
package com.xk72.charles.gui.utils;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.TreePath;

final class TreeSyncListenerAlt implements TreeExpansionListener {
  private boolean linked;
  private JTree source;
  private JTree target;
  
  TreeSyncListenerAlt(boolean linked, JTree source, JTree target) {
    super();
    this.linked = linked;
    this.source = source;
    this.target = target;
  }

  public final void treeExpanded(TreeExpansionEvent event) {
    TreePath path;
    if ((path = this.linked ? TreeExpansion.mapPath(event.getPath(), this.source, this.target) : TreeExpansion.mapRow(event.getPath(), this.source, this.target)) != null) {
      this.target.expandPath(path);
    }

  }

  /**
   * Collapse uses the same translation as expand, so the two trees stay in step both ways.
   */
  public final void treeCollapsed(TreeExpansionEvent event) {
    TreePath path;
    if ((path = this.linked ? TreeExpansion.mapPath(event.getPath(), this.source, this.target) : TreeExpansion.mapRow(event.getPath(), this.source, this.target)) != null) {
      this.target.collapsePath(path);
    }

  }
}
