/*
 * Exercises CertificateStore through its life cycle: uninitialised, created and unlocked, locked
 * when opened again, unlocked by password, and back to uninitialised on reset. Passwords come from
 * a scripted PasswordAuthenticator that hands out its answers in turn and then returns null, as a
 * user who cancels would. PKCS12 files are built on the fly with self-signed EC certificates, so a
 * test can give each key its own password. A listener records added and removed entries as
 * "+alias" and "-alias", so tests can check entries are reported once and only when unlocking
 * succeeds, and the last test wraps the script in a PasswordStorePasswordAuthenticator to check
 * what gets remembered.
 */
package com.xk72.charles.ssl;

import static org.junit.jupiter.api.Assertions.*;

import com.xk72.charles.security.PasswordAuthenticator;
import com.xk72.charles.security.PasswordAuthenticator.Mode;
import com.xk72.charles.security.PasswordPrompt;
import com.xk72.charles.security.PasswordStorePasswordAuthenticator;
import com.xk72.charles.security.PasswordCredentials;
import com.xk72.charles.store.PasswordStore;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import com.xk72.charles.ssl.CertificateStore.CertificateStoreState;

class CertificateStoreTest {

    /**
     * Each test gets a fresh directory, so the same file name "store.p12" can be reused without
     * clashing.
     */
    @TempDir
    Path dir;

    /** A user who types the given passwords in turn, asking each to be remembered, then cancels. */
    static PasswordAuthenticator answers(String... passwords) {
        // next belongs to each authenticator, so every store built with answers(...) starts again
        // from the first password.
        return new PasswordAuthenticator() {
            int next;

            @Override
            public PasswordCredentials authenticate(String id, Mode mode, int attempt, PasswordPrompt prompt) {
                // Once the passwords are used up it returns null, which the tests treat as the
                // user cancelling the prompt.
                return next < passwords.length ? new PasswordCredentials(passwords[next++].toCharArray(), true, true, false) : null;
            }

            @Override
            public boolean supports(Mode mode) {
                // Claims every Mode, so the same script serves whichever mode the store asks for.
                return true;
            }
        };
    }

    /** Writes a PKCS12 file with one self-signed key entry per alias, each key under its own password. */
    static File pkcs12(File file, String storePassword, String... aliasesAndKeyPasswords) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading from a null stream starts an empty keystore to fill below.
        keyStore.load(null, storePassword.toCharArray());
        // Arguments come as alias and key-password pairs; an odd count would read past the end at
        // i + 1.
        for (int i = 0; i < aliasesAndKeyPasswords.length; i += 2) {
            // Each alias gets its own fresh EC key pair of the provider's default size.
            KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
            X500Name name = new X500Name("CN=" + aliasesAndKeyPasswords[i] + ".example.test, O=Test");
            // Self-signed, with the same name as issuer and subject; the serial is the pair's
            // index plus 1 (1, 3, 5, ...) and the certificate is valid from now for one day,
            // 86,400,000 ms.
            Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(i + 1),
                    new Date(), new Date(System.currentTimeMillis() + 86_400_000L), name, keys.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
            // The key password, not the store password, protects this entry, which the third test
            // uses to make one key unreadable.
            keyStore.setKeyEntry(aliasesAndKeyPasswords[i], keys.getPrivate(), aliasesAndKeyPasswords[i + 1].toCharArray(), new Certificate[] { certificate });
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The store password protects the file as a whole.
            keyStore.store(out, storePassword.toCharArray());
        }
        return file;
    }

    /** Records what the certificate listener hears. */
    static class Heard implements CertificateListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void certificateAdded(com.xk72.keystore.KeyEntry certificate) {
            events.add("+" + certificate.getKeyAlias());
        }

        @Override
        public void certificateRemoved(com.xk72.keystore.KeyEntry certificate) {
            events.add("-" + certificate.getKeyAlias());
        }
    }

    @Test
    void createLockUnlockImportListRemoveReset() throws Exception {
        File file = dir.resolve("store.p12").toFile();
        // No file exists yet, so the state starts UNINITIALISED; createStore gets "secret" from
        // the script.
        CertificateStore store = new CertificateStore(file, answers("secret"));
        assertEquals(CertificateStoreState.UNINITIALISED, store.getState());
        assertTrue(store.createStore());
        assertEquals(CertificateStoreState.UNLOCKED, store.getState());

        // A second store on the same file starts LOCKED, and with only a wrong password followed
        // by a cancel it stays LOCKED.
        CertificateStore wrong = new CertificateStore(file, answers("wrong"));
        assertEquals(CertificateStoreState.LOCKED, wrong.getState());
        wrong.unlock();
        assertEquals(CertificateStoreState.LOCKED, wrong.getState());

        store = new CertificateStore(file, answers("secret"));
        store.unlock();
        assertEquals(CertificateStoreState.UNLOCKED, store.getState());

        File imported = pkcs12(dir.resolve("import.p12").toFile(), "p12", "imported", "p12");
        // Reads the one entry of the imported file; the filter accepts every alias.
        com.xk72.keystore.KeyEntry entry = KeyStoreFiles.readKeyEntries(imported, "p12".toCharArray(), alias -> true).get(0);
        Heard heard = new Heard();
        // The store starts with no server entries, and heard, passed here, receives the adds and
        // the removal made later.
        assertTrue(store.getServerCertificates(heard).isEmpty());
        // New aliases follow the role, server entries as server_N and client entries as cert_N,
        // each counted from 0; the same entry can be added under both.
        assertEquals("server_0", store.addServerCertificate(entry).getKeyAlias());
        assertEquals("cert_0", store.addClientCertificate(entry).getKeyAlias());

        List<com.xk72.keystore.KeyEntry> servers = store.getServerCertificates();
        assertEquals(1, servers.size());
        assertEquals("server_0", servers.get(0).getKeyAlias());
        // The entry read back has the same certificate and private key as the one imported.
        assertEquals(entry.getCertificate(), servers.get(0).getCertificate());
        assertEquals(entry.getPrivateKey(), servers.get(0).getPrivateKey());

        // Removing by entry succeeds; removing the same alias again finds nothing and returns
        // false.
        assertTrue(store.removeCertificate(servers.get(0)));
        assertFalse(store.removeCertificate("server_0"));
        assertTrue(store.getServerCertificates().isEmpty());
        // Events arrive in call order and include the client addition.
        assertEquals(List.of("+server_0", "+cert_0", "-server_0"), heard.events);

        // reset deletes the file and returns the store to UNINITIALISED.
        store.reset();
        assertEquals(CertificateStoreState.UNINITIALISED, store.getState());
        assertFalse(file.exists());
    }

    @Test
    void wrongThenRightPasswordReportsEachEntryOnce() throws Exception {
        // Two entries, both keys under the store password, so the right password opens everything.
        File file = pkcs12(dir.resolve("store.p12").toFile(), "secret", "server_0", "secret", "server_1", "secret");
        CertificateStore store = new CertificateStore(file, answers("wrong", "secret"));
        Heard heard = new Heard();
        // Passing heard before unlocking means its events show exactly what unlocking reports.
        store.getServerCertificates(heard);
        List<CertificateStoreState> states = new ArrayList<>();
        // The state listener is added after construction, so it hears only the changes unlock
        // makes.
        store.addListener(states::add);

        store.unlock();
        assertEquals(CertificateStoreState.UNLOCKED, store.getState());
        // The wrong first attempt reports nothing, and after the right one each entry is heard
        // exactly once.
        assertEquals(List.of("+server_0", "+server_1"), heard.events);
        // A single UNLOCKED change: the failed attempt does not report a state of its own.
        assertEquals(List.of(CertificateStoreState.UNLOCKED), states);
    }

    @Test
    void failedAttemptsReportNoEntries() throws Exception {
        // The store password opens the file and the first key, but not the second.
        File file = pkcs12(dir.resolve("store.p12").toFile(), "secret", "server_0", "secret", "server_1", "other");
        // Both answers are the store password; the second key's password "other" is never given.
        CertificateStore store = new CertificateStore(file, answers("secret", "secret"));
        Heard heard = new Heard();
        store.getServerCertificates(heard);

        store.unlock();
        // The unlock fails, so no entry is reported, not even server_0, which the store password
        // could read.
        assertEquals(CertificateStoreState.LOCKED, store.getState());
        assertEquals(List.of(), heard.events);
    }

    @Test
    void storeBackedAuthenticatorRemembersOnlyAnAcceptedPassword() throws Exception {
        File file = dir.resolve("store.p12").toFile();
        // initialise takes the password as an argument, and the empty script shows no prompt is
        // needed to create the store.
        assertTrue(new CertificateStore(file, answers()).initialise("secret".toCharArray()));
        // The tests look remembered passwords up under the store file's absolute path.
        String id = file.getAbsolutePath();
        PasswordStore passwordStore = new PasswordStore();

        // A mistyped password that the user asked to remember is rejected, then the user cancels.
        CertificateStore store = new CertificateStore(file, new PasswordStorePasswordAuthenticator(passwordStore, answers("typo")));
        store.unlock();
        assertEquals(CertificateStoreState.LOCKED, store.getState());
        // Asking to remember is not enough: the rejected password is not kept.
        assertNull(passwordStore.findPassword(id));

        // A wrong then a right password: only the right one is remembered.
        store = new CertificateStore(file, new PasswordStorePasswordAuthenticator(passwordStore, answers("typo", "secret")));
        store.unlock();
        // The wrong attempt left nothing behind, and the accepted password is the one remembered.
        assertEquals("secret", new String(passwordStore.findPassword(id)));

        // The remembered password unlocks without asking the user.
        store = new CertificateStore(file, new PasswordStorePasswordAuthenticator(passwordStore, answers()));
        // With an empty script the password store is the only source, so success shows the
        // remembered password was used.
        store.unlock();
        assertEquals(CertificateStoreState.UNLOCKED, store.getState());
    }

}
