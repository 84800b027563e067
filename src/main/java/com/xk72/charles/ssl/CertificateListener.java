package com.xk72.charles.ssl;

/**
 * Told about the entries of a CertificateStore.
 */
public interface CertificateListener {

    /**
     * An entry was added, or found when the store was unlocked.
     */
    void certificateAdded(com.xk72.keystore.KeyEntry certificate);

    /**
     * An entry was removed.
     */
    void certificateRemoved(com.xk72.keystore.KeyEntry certificate);

}
