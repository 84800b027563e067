/*
 * Opens a password-protected PKCS12 file and turns its private-key entries into KeyEntry objects.
 * readKeyEntries builds on loadKeyStore and uses the one password both to open the file and to
 * recover each key.
 */
package com.xk72.charles.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;

/**
 * Reads PKCS12 key store files.
 */
final class KeyStoreFiles {

    static KeyStore loadKeyStore(File file, char[] password) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            // If the password is wrong, KeyStore.load throws IOException, so nothing is returned.
            keyStore.load(in, password);
        }
        return keyStore;
    }

    /**
     * Lists the key entries whose alias the filter accepts; the keys are read with the store
     * password. Entries without a chain or private key are skipped.
     */
    static List<com.xk72.keystore.KeyEntry> readKeyEntries(File file, char[] password, Predicate<String> filter) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = loadKeyStore(file, password);
        List<com.xk72.keystore.KeyEntry> result = new ArrayList<>();
        Enumeration<String> en = keyStore.aliases();
        while (en.hasMoreElements()) {
            String alias = en.nextElement();
            // The alias filter runs first. Trusted-certificate entries are dropped because they
            // are not key entries.
            if (!filter.test(alias) || !keyStore.isKeyEntry(alias)) {
                continue;
            }
            Certificate[] certificateChain = keyStore.getCertificateChain(alias);
            // The key is read with the store password. If a key is protected by a different
            // password, this throws UnrecoverableKeyException, and the whole read stops rather
            // than just this entry.
            Key privateKey = keyStore.getKey(alias, password);
            if (certificateChain == null || privateKey == null) {
                continue;
            }
            // For a key entry, getCertificate returns the first certificate of its chain, which is
            // the leaf.
            result.add(new com.xk72.keystore.KeyEntry(alias, keyStore.getCertificate(alias), privateKey, certificateChain));
        }
        return result;
    }

}
