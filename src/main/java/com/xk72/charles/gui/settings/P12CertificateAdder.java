package com.xk72.charles.gui.settings;

import javax.swing.AbstractAction;

/**
 * Adds a certificate imported from a PKCS#12 file to the certificate store.
 */
final class P12CertificateAdder extends CertificateAdder {

    /**
     * This class holds no state of its own; the action is handed on to CertificateAdder.
     */
    P12CertificateAdder(AbstractAction action) {
        super(action);
    }
}
