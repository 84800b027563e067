/*
 * Action that opens a save dialog for the root certificate, offering only the .pem and .cer
 * filters with .pem preselected and a default file name in the current directory. The chooser and
 * both filters are then passed to FileDialogs.saveFile with a RootCertificateSaveTarget.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.gui.utils.FileDialogs;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

public class SaveSSLCACertificateAction extends AbstractAction {

  public SaveSSLCACertificateAction() {
    super("Save Charles Root Certificate\u2026");
  }

  @Override
  public void actionPerformed(ActionEvent actionEvent) {

    JFileChooser fc = FileDialogs.getConfiguredFileChooser();

    ExtensionFileFilter binary = new ExtensionFileFilter("pem", "Base 64 encoded certificate");
    ExtensionFileFilter text = new ExtensionFileFilter("cer", "Binary certificate");

    fc.addChoosableFileFilter(binary);
    fc.addChoosableFileFilter(text);
    fc.setFileFilter(binary);

    // Turning off the All Files filter ensures one of the two certificate filters is always the
    // selected one.
    fc.setAcceptAllFileFilterUsed(false);
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fc.setSelectedFile(new File(fc.getCurrentDirectory(), "charles-ssl-proxying-certificate"));
    FileDialogs.saveFile(fc, new RootCertificateSaveTarget(binary, text));
  }
}
