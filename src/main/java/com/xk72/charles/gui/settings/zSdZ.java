package com.xk72.charles.gui.settings;

import javax.swing.AbstractAction;

/**
 * Adds a certificate imported from a PKCS#12 file to the certificate store.
 */
final class zSdZ extends YNHw {

    zSdZ(AbstractAction action) {
        super(action);
    }
}
