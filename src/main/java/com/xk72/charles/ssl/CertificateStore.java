/*
 * Keeps private SSL certificates in a password-protected key store file (created as PKCS12),
 * getting the password through a PasswordAuthenticator. State is derived from the file and the
 * in-memory password: a missing or empty file is UNINITIALISED, a file with no known password is
 * LOCKED, otherwise the store is UNLOCKED. createStore or initialise create the file, unlock
 * learns the password and reset deletes everything, with the resulting state announced to store
 * listeners. Entry operations unlock on demand, reload the file on each call, save after edits and
 * tell certificate listeners what was added or removed. Every public method except the constructor
 * is synchronized.
 */
package com.xk72.charles.ssl;

import com.xk72.charles.security.PasswordAuthenticator;
import com.xk72.charles.security.PasswordAuthenticator.Mode;
import com.xk72.charles.security.PasswordAuthenticatorException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import lombok.SneakyThrows;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateStore {
    
    private static Logger log = LoggerFactory.getLogger(CertificateStore.class.getName());
    
    /**
     * Told of state changes through notifyListeners; addListener returns the current state so a
     * new listener starts in step.
     */
    private final List<CertificateStoreListener> listeners = new ArrayList<>();
    /**
     * Receive certificateAdded and certificateRemoved for entries loaded by unlock or changed by
     * addEntry and removeCertificate; listeners join only through
     * getServerCertificates(CertificateListener).
     */
    private final List<CertificateListener> certificateListeners = new ArrayList<>();
    
    private final File file;
    private final PasswordAuthenticator authenticator;
    
    /**
     * The store password once known; null means LOCKED or UNINITIALISED, and getState reads a
     * non-null value as UNLOCKED when the file has content.
     */
    private char[] password = null;
    
    public CertificateStore(File file, PasswordAuthenticator authenticator) {
        this.file = file;
        this.authenticator = authenticator;
    }
    
    public final synchronized CertificateStoreState addListener(@NonNull CertificateStoreListener listener) {
        listeners.add(listener);
        return getState();
    }
    
    public final synchronized void removeListener(CertificateStoreListener listener) {
        listeners.remove(listener);
    }
    
    public final synchronized CertificateStoreState getState() {
        // A zero-length file counts the same as no file, so the store is UNINITIALISED even if
        // password is set.
        if (!file.exists() || file.length() <= 0) {
            return CertificateStoreState.UNINITIALISED;
        } else if (password == null) {
            return CertificateStoreState.LOCKED;
        } else {
            return CertificateStoreState.UNLOCKED;
        }
    }
    
    /**
     * Called only from synchronized methods, so listeners run while the store lock is held and
     * receive the state as of this call.
     */
    private void notifyListeners() {
        CertificateStoreState state = getState();
        for (CertificateStoreListener listener : listeners) {
            listener.storeStateChanged(state);
        }
    }
    
    /*--------------------------------------------------------------
     * Locking and initialising
     */
    
    @SneakyThrows
    public final synchronized void unlock() {
        // Only a LOCKED store needs unlocking; UNINITIALISED or UNLOCKED returns quietly, so
        // callers must check getState afterwards, as checkUnlocked does.
        if (getState() != CertificateStoreState.LOCKED) {
            return;
        }
        
        // Without ASK support no password can be requested. The SneakyThrows annotation lets this
        // and the other checked exceptions below leave a method that declares none.
        if (!authenticator.supports(Mode.ASK)) {
            throw new CertificateStoreLockedException("The certificate store is locked and the store cannot ask for passwords");
        }
        
        try {
            // attempts counts requests already made: 0 first, incremented before each retry.
            // PasswordStorePasswordAuthenticator uses it to offer its saved password at 0 and pass
            // later attempts to its delegate one lower.
            int attempts = 0;
            com.xk72.charles.security.PasswordCredentials credentials = authenticator.authenticate(file.getAbsolutePath(), Mode.ASK, attempts, PasswordAuthenticator.newPrompt()
                .withRememberable()
                .withTitle("Charles Secure Store")
                .withMessage("Enter your password to unlock the Charles Secure Store. The secure store contains your private SSL certificates."));
            
            // A null answer ends unlock with the store still LOCKED and listeners not notified.
            if (credentials == null) {
                return;
            }
            
            // Tries the file with the current password; after a wrong-password failure it asks
            // again if the credentials allow, otherwise it throws.
            while (true) {
                try {
                    char[] testPassword = credentials.getPassword();
                    KeyStore keyStore = KeyStoreFiles.loadKeyStore(file, testPassword);
                    List<com.xk72.keystore.KeyEntry> entries = new ArrayList<>();
                    
                    final Enumeration<String> en = keyStore.aliases();
                    while (en.hasMoreElements()) {
                        final String alias = en.nextElement();
                        final Certificate certificate = keyStore.getCertificate(alias);
                        final Certificate[] certificateChain = keyStore.getCertificateChain(alias);
                        // Only entries with a chain and a private key readable with the store
                        // password are kept; certificate-only entries are skipped.
                        final Key privateKey = keyStore.getKey(alias, testPassword);
                        if (certificateChain == null || privateKey == null) {
                            continue;
                        }
                        // Listeners hear about the entries only once the whole store has been read.
                        entries.add(new com.xk72.keystore.KeyEntry(alias, certificate, privateKey, certificateChain));
                    }
                    
                    // Success, save the password
                    this.password = testPassword;
                    // accepted runs only after the file opened, so an authenticator that saves
                    // passwords stores only ones that worked.
                    authenticator.accepted(file.getAbsolutePath(), credentials);
                    // Certificate listeners hear of each loaded entry after password is set, so a
                    // listener that calls back into the store finds it UNLOCKED.
                    for (com.xk72.keystore.KeyEntry entry : entries) {
                        for (CertificateListener listener : certificateListeners) {
                            listener.certificateAdded(entry);
                        }
                    }
                    break;
                    
                } catch (GeneralSecurityException e) {
                    log.debug("Error unlocking Charles Secure Store", e);
                } catch (IOException e) {
                    // An IOException caused by a GeneralSecurityException or ArithmeticException
                    // is treated as a wrong password and falls through to the retry check; any
                    // other I/O failure aborts the unlock.
                    if (e.getCause() instanceof GeneralSecurityException || e.getCause() instanceof ArithmeticException) {
                        log.debug("Error unlocking Charles Secure Store", e);
                    } else {
                        throw new CertificateStoreException("Failed to access certificate store: " + e.getMessage(), e);
                    }
                }
                
                // The credentials decide whether to ask again; the next request passes 1 after the
                // first failure, on which FixedPasswordAuthenticator throws, surfacing as
                // CertificateStoreException.
                if (credentials.mayRetry()) {
                    credentials = authenticator.authenticate(file.getAbsolutePath(), Mode.ASK, ++attempts, PasswordAuthenticator.newPrompt()
                        .withRememberable()
                        .withTitle("Charles Secure Store")
                        .withMessage("Enter your password to unlock the Charles Secure Store. The secure store contains your private SSL certificates."));
                    if (credentials == null) {
                        return;
                    }
                } else {
                    // A wrong password with no retry allowed leaves the store LOCKED.
                    throw new CertificateStorePasswordException("Incorrect certificate store password");
                }
            }
            
            notifyListeners();
            
        } catch (PasswordAuthenticatorException e) {
            throw new CertificateStoreException("Failed to unlock certificate store: " + e.getMessage(), e);
        }
    }
    
    /**
     * Asks for a new password in CREATE mode; returns false with no file written if none is given,
     * otherwise the result of initialise.
     */
    public final synchronized boolean createStore() throws CertificateStoreException {
        try {
            com.xk72.charles.security.@Nullable PasswordCredentials credentials = authenticator.authenticate(file.getAbsolutePath(), Mode.CREATE, 0, PasswordAuthenticator.newPrompt()
                .withRememberable()
                .withTitle("Charles Secure Store")
                .withMessage("Enter a password to protect the Charles Secure Store.\n\nThe secure store is used to store your private SSL certificates. If you forget this password, you will need to reset the secure store and add your certificates to Charles again."));
                
            if (credentials == null) {
                return false;
                
            } else {
                // initialise runs first, so credentials are reported as accepted only once the
                // store file was written; if initialise throws, accepted is skipped.
                boolean initialised = initialise(credentials.getPassword());
                authenticator.accepted(file.getAbsolutePath(), credentials);
                return initialised;
            }
            
        } catch (PasswordAuthenticatorException e) {
            throw new CertificateStoreException(e.getMessage(), e);
        }
    }
    
    @SneakyThrows
    public final synchronized boolean initialise(char[] testPassword) {
        // Refuses to overwrite an existing non-empty store file; call reset first to start again.
        if (getState() != CertificateStoreState.UNINITIALISED) {
            throw new CertificateStoreException("The certificate store is already initialised");
        }
        
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // Loading from null creates an empty key store, which save writes out before the
            // password is kept.
            keyStore.load(null, testPassword);
            save(file, testPassword, keyStore);
            this.password = testPassword;
            
            notifyListeners();
            return true;
            
        } catch (Exception e) {
            // Delete the key store if successfully created
            log.warn("Error creating Charles Secure Store", e);
            // On any failure reset clears the password and deletes the file if it has content,
            // leaving the store UNINITIALISED before the error is thrown.
            reset();
            throw new CertificateStoreException("Error creating Charles Secure Store: " + e.getMessage());
            
        }
    }
    
    /**
     * Drops the password and deletes the file, discarding every stored certificate; an
     * UNINITIALISED store is left as is and listeners are not told.
     */
    public final synchronized void reset() {
        if (getState() == CertificateStoreState.UNINITIALISED) {
            return;
        }
        this.password = null;
        this.file.delete();
        notifyListeners();
    }
    
    /**
     * Rewrites the whole file with the key store protected by password; the stream is closed even
     * if store fails.
     */
    private static void save(File file, char[] password, KeyStore keyStore) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password);
        }
    }
    
    public final synchronized List<com.xk72.keystore.KeyEntry> getServerCertificates() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        return getServerCertificates(null);
    }
    
    /**
     * The listener is registered even when nothing is returned, so it hears of entries loaded by a
     * later unlock. A LOCKED store gives an empty list rather than prompting, and only aliases
     * starting with server_ are read.
     */
    public final synchronized List<com.xk72.keystore.KeyEntry> getServerCertificates(CertificateListener certificateListener) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        if (certificateListener != null) {
            certificateListeners.add(certificateListener);
        }
        
        if (!file.exists() || file.length() <= 0) {
            return Collections.emptyList();
        } else if (this.password == null) {
            return Collections.emptyList();
        } else {
            return KeyStoreFiles.readKeyEntries(file, password, (String alias) -> { return alias.startsWith("server_"); });
        }
    }
    
    /**
     * A LOCKED store triggers unlock, which may prompt; if it ends still locked, for example after
     * a null answer, the caller gets CertificateStoreLockedException. UNLOCKED needs no action.
     */
    private void checkUnlocked() throws CertificateStoreLockedException, CertificateStoreUninitialisedException {
        switch (getState()) {
            case UNINITIALISED:
                throw new CertificateStoreUninitialisedException("Certificate store does not exist");
            case LOCKED:
                unlock();
                if (getState() != CertificateStoreState.UNLOCKED) {
                    throw new CertificateStoreLockedException("Certificate store is locked");
                }
        }
    }
    
    public final synchronized com.xk72.keystore.KeyEntry addServerCertificate(com.xk72.keystore.KeyEntry certificate) throws CertificateStoreException, IOException {
        try {
            return addEntry("server_", certificate);
        } catch (GeneralSecurityException e) {
            throw new CertificateStoreException("Failed to access the certificate store: " + e.getMessage(), e);
        }
    }
    
    public final synchronized com.xk72.keystore.KeyEntry addClientCertificate(com.xk72.keystore.KeyEntry certificate) throws CertificateStoreException, IOException {
        try {
            return addEntry("cert_", certificate);
        } catch (GeneralSecurityException e) {
            throw new CertificateStoreException("Failed to access the certificate store: " + e.getMessage(), e);
        }
    }
    
    private synchronized com.xk72.keystore.KeyEntry addEntry(String prefix, com.xk72.keystore.KeyEntry certificate) throws CertificateStoreLockedException, CertificateStoreUninitialisedException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        checkUnlocked();
        
        KeyStore keyStore = KeyStoreFiles.loadKeyStore(file, password);
        
        // Picks the lowest free numbered alias for the prefix; with server_0 and server_1 taken,
        // the entry becomes server_2.
        int id = 0;
        String alias = prefix + id;
        while (keyStore.containsAlias(alias)) {
            id++;
            alias = prefix + id;
        }
        
        keyStore.setKeyEntry(prefix + id, certificate.getPrivateKey(), password, certificate.getCertificateChain());
        save(file, password, keyStore);
        
        // Listeners get a new KeyEntry carrying the assigned alias rather than the caller's entry,
        // and the same object is returned.
        final com.xk72.keystore.KeyEntry addedCertificate = new com.xk72.keystore.KeyEntry(prefix + id, certificate.getCertificate(), certificate.getPrivateKey(), certificate.getCertificateChain());
        for (CertificateListener listener : certificateListeners) {
            listener.certificateAdded(addedCertificate);
        }
        
        return addedCertificate;
    }
    
    public final synchronized boolean removeCertificate(com.xk72.keystore.KeyEntry certificate) throws CertificateStoreException, IOException {
        return removeCertificate(certificate.getKeyAlias());
    }
    
    public final synchronized boolean removeCertificate(String alias) throws CertificateStoreException, IOException {
        checkUnlocked();
        
        try {
            KeyStore keyStore = KeyStoreFiles.loadKeyStore(file, password);
            if (!keyStore.containsAlias(alias)) {
                return false;
            }
            
            final Certificate certificate = keyStore.getCertificate(alias);
            final Certificate[] certificateChain = keyStore.getCertificateChain(alias);
            final Key privateKey = keyStore.getKey(alias, password);
            // Unknown aliases and entries without a chain or private key return false with the
            // file left unchanged.
            if (certificateChain == null || privateKey == null) {
                return false;
            }
            
            keyStore.deleteEntry(alias);
            save(file, password, keyStore);
            
            final com.xk72.keystore.KeyEntry removedCertificate = new com.xk72.keystore.KeyEntry(alias, certificate, privateKey, certificateChain);
            for (CertificateListener listener : certificateListeners) {
                listener.certificateRemoved(removedCertificate);
            }
            
            return true;
            
        } catch (GeneralSecurityException e) {
            throw new CertificateStoreException("Failed to remove certificate: " + e.getMessage(), e);
        }
    }
    
    public final synchronized com.xk72.keystore.KeyEntry getCertificate(String alias) throws CertificateStoreException, IOException {
        checkUnlocked();
        
        try {
            KeyStore keyStore = KeyStoreFiles.loadKeyStore(file, password);
            // Only key entries are returned; a certificate-only entry or an unknown alias gives
            // null.
            if (!keyStore.isKeyEntry(alias)) {
                return null;
            }
            
            final Certificate certificate = keyStore.getCertificate(alias);
            final Certificate[] certificateChain = keyStore.getCertificateChain(alias);
            final Key privateKey = keyStore.getKey(alias, password);
            if (certificateChain == null || privateKey == null) {
                return null;
            }
            
            return new com.xk72.keystore.KeyEntry(alias, certificate, privateKey, certificateChain);
            
        } catch (GeneralSecurityException e) {
            throw new CertificateStoreException("Failed to access certificate: " + e.getMessage(), e);
        }
    }

    /**
     * Derived by getState from the file and the in-memory password on each call, never stored.
     */
    public enum CertificateStoreState {
        UNINITIALISED,
        LOCKED,
        UNLOCKED
    }
}
