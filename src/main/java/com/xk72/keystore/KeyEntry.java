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

    public KeyEntry(String alias, Certificate certificate, Key privateKey, Certificate[] certificateChain) {
        this.alias = alias;
        this.certificate = certificate;
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
    }

    public final String wHZk() {
        return alias;
    }

    public final Certificate sZNF() {
        return certificate;
    }

    public final Key zINA() {
        return privateKey;
    }

    public final Certificate[] UTsu() {
        return certificateChain;
    }

}
