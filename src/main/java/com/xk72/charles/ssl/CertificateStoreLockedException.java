/*
 * Raised when an operation needs an unlocked store but it cannot be unlocked.
 */
package com.xk72.charles.ssl;

public class CertificateStoreLockedException extends CertificateStoreException {
    
    public CertificateStoreLockedException(String message) {
        super(message);
    }

}
