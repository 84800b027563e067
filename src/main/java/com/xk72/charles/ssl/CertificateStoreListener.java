package com.xk72.charles.ssl;

import com.xk72.charles.ssl.CertificateStore.CertificateStoreState;

/**
 * Told when a CertificateStore changes state.
 */
public interface CertificateStoreListener {

    /**
     * Receives the state the store has changed to.
     */
    void storeStateChanged(CertificateStoreState state);

}
