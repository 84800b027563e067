/*
 * Raised by unlock when the password is wrong and no retry is allowed.
 */
package com.xk72.charles.ssl;

public class CertificateStorePasswordException extends CertificateStoreException {
    
    public CertificateStorePasswordException(String message) {
        super(message);
    }

}
