/*
 * Holds one certificate store entry, set once by the constructor and read through final getters.
 * The chain array is stored and returned as it was passed, so callers share that array.
 */
package com.xk72.keystore;

import java.security.Key;
import java.security.cert.Certificate;

/**
 * A key entry of a certificate store: its alias, certificate, private key and certificate chain.
 */
public class KeyEntry {

    private final String alias;
    private final Certificate certificate;
    private final Key privateKey;
    private final Certificate[] certificateChain;

    /**
     * Values are kept as given, with no null checks and no check that the certificate matches the
     * chain.
     */
    public KeyEntry(String alias, Certificate certificate, Key privateKey, Certificate[] certificateChain) {
        this.alias = alias;
        this.certificate = certificate;
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
    }

    public final String getKeyAlias() {
        return alias;
    }

    public final Certificate getCertificate() {
        return certificate;
    }

    public final Key getPrivateKey() {
        return privateKey;
    }

    public final Certificate[] getCertificateChain() {
        return certificateChain;
    }

}
