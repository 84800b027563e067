/*
 * Menu action that brings the frame's content view tab to the front; that component must already
 * be a tab in the frame's tab pane.
 */
package com.xk72.charles.gui.transaction.frames;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SelectContentAction extends AbstractAction {
  final AbstractTabbedModelViewFrame frame;

    SelectContentAction(AbstractTabbedModelViewFrame owner, String string) {
      super(string);
      frame = owner;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
      frame.tabs.setSelectedComponent(frame.contentView.getComponent());
    }
}
