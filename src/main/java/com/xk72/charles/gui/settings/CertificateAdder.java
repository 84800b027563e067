package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.util.ExceptionMessages;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * Adds an imported certificate to the certificate store as a server certificate; a failure is
 * reported under the name of the import action.
 */
class CertificateAdder {

    private final AbstractAction action;

    CertificateAdder(AbstractAction action) {
        this.action = action;
    }

    void addImported(com.xk72.keystore.KeyEntry certificate) {
        try {
            CharlesContext.getInstance().getSSLManager().getCertificateStore().addServerCertificate(certificate);
        } catch (Exception e) {
            // The import action's name becomes the error's title.
            CharlesContext.getInstance().error((String) action.getValue(Action.NAME), "Failed to add the certificate: " + ExceptionMessages.getMessage(e));
        }
    }
}
