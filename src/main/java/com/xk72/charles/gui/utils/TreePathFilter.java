/*
 * Predicate that decides whether a single tree path is accepted.
 */
package com.xk72.charles.gui.utils;

import javax.swing.tree.TreePath;

public interface TreePathFilter {
  
  boolean accept(TreePath path);
}
