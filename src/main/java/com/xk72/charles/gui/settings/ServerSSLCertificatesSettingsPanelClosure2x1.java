package com.xk72.charles.gui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;

/**
 * Menu action built per mouse event that hands its certificate and the originating event back to
 * the owning listener when chosen.
 */
class ServerSSLCertificatesSettingsPanelClosure2x1 extends AbstractAction {
   final com.xk72.keystore.KeyEntry cert;
   final MouseEvent mouseEvent;
   final PqbD owner;

   ServerSSLCertificatesSettingsPanelClosure2x1(PqbD owner, String name, com.xk72.keystore.KeyEntry cert, MouseEvent mouseEvent) {
      super(name);
      this.owner = owner;
      this.cert = cert;
      this.mouseEvent = mouseEvent;
   }

   public void actionPerformed(ActionEvent event) {
      this.owner.wHZk(this.cert, this.mouseEvent);
   }
}
