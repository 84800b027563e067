package com.xk72.charles.ssl;

/**
 * Told about the entries of a CertificateStore.
 */
public interface tgTV {

    /**
     * An entry was added, or found when the store was unlocked.
     */
    void wHZk(com.xk72.keystore.KeyEntry certificate);

    /**
     * An entry was removed.
     */
    void sZNF(com.xk72.keystore.KeyEntry certificate);

}
