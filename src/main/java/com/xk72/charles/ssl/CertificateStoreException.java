/*
 * Checked exception for certificate store failures, and the parent of its locked, password and
 * uninitialised variants.
 */
package com.xk72.charles.ssl;

public class CertificateStoreException extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    public CertificateStoreException(String message) {
        super(message);
    }
    
    public CertificateStoreException(String message, Throwable cause) {
        super(message, cause);
    }

}
