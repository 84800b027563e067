/*
 * Menu action that selects the tab of the frame's detail view, such as the summary tab in node
 * view frames.
 */
package com.xk72.charles.gui.transaction.frames;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SelectDetailAction extends AbstractAction {
  final AbstractTabbedModelViewFrame frame;

    SelectDetailAction(AbstractTabbedModelViewFrame owner, String string) {
      super(string);
      frame = owner;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
      frame.tabs.setSelectedComponent(frame.detailView.getComponent());
    }
}
