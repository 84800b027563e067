/*
 * Menu action that selects the frame's overview tab, bound to shortcut 1 in both node view frames
 * and transaction view frames.
 */
package com.xk72.charles.gui.transaction.frames;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SelectOverviewAction extends AbstractAction {
  final AbstractTabbedModelViewFrame frame;

    SelectOverviewAction(AbstractTabbedModelViewFrame owner, String string) {
      super(string);
      frame = owner;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
      frame.tabs.setSelectedComponent(frame.overviewView.getComponent());
    }
  }
