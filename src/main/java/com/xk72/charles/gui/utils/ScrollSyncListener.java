/*
 * Mirrors scroll positions between two scroll panes: a change on any of the four scroll bars
 * copies its value to the matching bar of the other pane. The syncing flag ignores events raised
 * during the copy, because setValue fires an adjustment event on the other bar that would
 * otherwise bounce back.
 */
package com.xk72.charles.gui.utils;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollPane;

final class ScrollSyncListener implements AdjustmentListener {
  private boolean syncing;
  private JScrollPane first;
  private JScrollPane second;
  
  ScrollSyncListener(JScrollPane first, JScrollPane second) {
    super();
    this.first = first;
    this.second = second;
  }

  public final void adjustmentValueChanged(AdjustmentEvent event) {
    if (!this.syncing) {
      this.syncing = true;
      Object source;
      // Sources are matched by identity; an event from any other source only sets and clears the
      // flag.
      if ((source = event.getSource()) == this.first.getVerticalScrollBar())
        this.second.getVerticalScrollBar().setValue(this.first.getVerticalScrollBar().getValue());
      else if (source == this.second.getVerticalScrollBar())
        this.first.getVerticalScrollBar().setValue(this.second.getVerticalScrollBar().getValue());
      else if (source == this.first.getHorizontalScrollBar())
        this.second.getHorizontalScrollBar().setValue(this.first.getHorizontalScrollBar().getValue());
      else if (source == this.second.getHorizontalScrollBar())
        this.first.getHorizontalScrollBar().setValue(this.second.getHorizontalScrollBar().getValue());

      this.syncing = false;
    }
  }
}
