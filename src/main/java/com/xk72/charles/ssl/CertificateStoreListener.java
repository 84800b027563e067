package com.xk72.charles.ssl;

/**
 * Told when a CertificateStore changes state.
 */
public interface CertificateStoreListener {

    void storeStateChanged(CertificateStore$CertificateStoreState state);

}
