/*
 * Raised when an operation needs the store file but it is missing or empty.
 */
package com.xk72.charles.ssl;

public class CertificateStoreUninitialisedException extends CertificateStoreException {
    
    public CertificateStoreUninitialisedException(String message) {
        super(message);
    }

}
