/*
 * Supplies the certificate settings with import and store handling. Two importers read a
 * certificate chain and a private key, from PEM files or from a PKCS#12 keystore, and pass one
 * KeyEntry to a CertificateAdder; failures are reported through CharlesContext.error.
 * createStoreForm switches a card panel between create, unlock and the real content as the
 * CertificateStore reports its state. CertificatesTableModel mirrors the store's server
 * certificates by listening to both its certificate events and its state events, and moves that
 * work onto the Swing event thread with onEventThread.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.table.EditableRowsTableModel;
import com.xk72.charles.gui.utils.FileDialogs;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.ssl.CertificateStore;
import com.xk72.charles.ssl.CertificateStore.CertificateStoreState;
import com.xk72.charles.ssl.DistinguishedNames;
import com.xk72.charles.ssl.CertificateStoreListener;
import com.xk72.charles.ssl.CertificateListener;
import com.xk72.util.ExceptionMessages;

import java.awt.CardLayout;
import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Reads certificates with their private keys from PEM and PKCS#12 files, lists the certificates of
 * the certificate store, and puts the store's create and unlock steps in front of a form.
 */
class ImportCertificateHelper {

    /**
     * Asks for the PEM files of a certificate (with its chain, if any) and its private key, in one
     * file or several, and hands the entry to the callback.
     */
    static void importPem(Component parent, CertificateAdder callback) {
        JFileChooser chooser = FileDialogs.getConfiguredFileChooser();
        chooser.setDialogTitle("Choose the certificate and its private key");
        // Multi-selection lets the certificate, its chain and its key come from separate files;
        // their contents are pooled in the loop below.
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileFilter(new ExtensionFileFilter("pem", "PEM files"));
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        try {
            List<Certificate> chain = new ArrayList<>();
            Key key = null;
            for (File file : chooser.getSelectedFiles()) {
                try (PEMParser parser = new PEMParser(new FileReader(file))) {
                    // readObject returns null at the end of a file. Objects of any kind not tested
                    // below are skipped.
                    for (Object o = parser.readObject(); o != null; o = parser.readObject()) {
                        if (o instanceof X509CertificateHolder) {
                            // Certificates are appended file by file, in order within each file.
                            // The first one read becomes the entry's certificate, and all of them
                            // together form its chain.
                            chain.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) o));
                        } else if (o instanceof PEMKeyPair) {
                            // A key pair and a bare PrivateKeyInfo both yield the private key. If
                            // several keys are found, the last one read wins.
                            key = new JcaPEMKeyConverter().getPrivateKey(((PEMKeyPair) o).getPrivateKeyInfo());
                        } else if (o instanceof PrivateKeyInfo) {
                            key = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) o);
                        }
                    }
                }
            }
            // Both a certificate and a key are needed. A missing one is raised as an IOException
            // and reported by the catch below like any read failure.
            if (chain.isEmpty() || key == null) {
                throw new IOException(chain.isEmpty() ? "No certificate found in the files chosen" : "No private key found in the files chosen");
            }
            callback.addImported(new com.xk72.keystore.KeyEntry(null, chain.get(0), key, chain.toArray(new Certificate[0])));
        } catch (IOException | GeneralSecurityException e) {
            CharlesContext.getInstance().error("Import PEM", "Failed to import the certificate: " + ExceptionMessages.getMessage(e));
        }
    }

    /**
     * Asks for a PKCS#12 file and its password, and hands its first key entry to the callback.
     */
    static void importP12(Component parent, P12CertificateAdder callback) {
        JFileChooser chooser = FileDialogs.getConfiguredFileChooser();
        chooser.setDialogTitle("Choose the PKCS#12 file");
        chooser.addChoosableFileFilter(new ExtensionFileFilter("pfx", "PKCS#12 files (.pfx)"));
        // setFileFilter makes .p12 the filter shown first, with .pfx offered as the other choice.
        chooser.setFileFilter(new ExtensionFileFilter("p12", "PKCS#12 files (.p12)"));
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        JPasswordField password = new JPasswordField(20);
        JPanel form = new JPanel(new MigLayout("wrap,ins 0"));
        form.add(new JLabel("Password of " + chooser.getSelectedFile().getName() + ":"));
        form.add(password);
        // Cancelling or closing the password dialog ends the import before the file is opened.
        if (JOptionPane.showConfirmDialog(parent, form, "Import P12", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        try (InputStream in = new FileInputStream(chooser.getSelectedFile())) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // The same password opens the keystore here and recovers the key below. If load
            // rejects the password, the import is reported as failed.
            keyStore.load(in, password.getPassword());
            // Takes the first alias in the keystore's enumeration that holds a key, skipping
            // certificate-only entries. chain[0] is that key's own certificate.
            for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    callback.addImported(new com.xk72.keystore.KeyEntry(null, chain[0], keyStore.getKey(alias, password.getPassword()), chain));
                    return;
                }
            }
            throw new IOException("No private key found in " + chooser.getSelectedFile().getName());
        } catch (IOException | GeneralSecurityException e) {
            CharlesContext.getInstance().error("Import P12", "Failed to import the certificate: " + ExceptionMessages.getMessage(e));
        }
    }

    /**
     * The content while the store is unlocked; before that, a form that creates or unlocks it.
     */
    static Component createStoreForm(CertificateStore store, JComponent content) {
        // Each card is named after a CertificateStoreState, so showing a state's name shows its
        // card.
        CardLayout cards = new CardLayout();
        JPanel panel = new JPanel(cards);
        JPanel create = new JPanel(new MigLayout("wrap,ins 0"));
        create.add(new JLabel("Imported certificates are kept in the Secure Store, which has not been created yet."));
        create.add(button("Create Secure Store", store::createStore));
        JPanel unlock = new JPanel(new MigLayout("wrap,ins 0"));
        unlock.add(new JLabel("The Secure Store is locked."));
        unlock.add(button("Unlock", store::unlock), "split 2");
        // Reset asks for confirmation first because it deletes every certificate in the store. It
        // is offered only on the locked card.
        unlock.add(button("Reset", () -> {
            if (JOptionPane.showConfirmDialog(panel, "Resetting the Secure Store removes every certificate in it.", "Reset", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                store.reset();
            }
        }));
        panel.add(create, CertificateStoreState.UNINITIALISED.name());
        panel.add(unlock, CertificateStoreState.LOCKED.name());
        panel.add(content, CertificateStoreState.UNLOCKED.name());
        // Card switches go through onEventThread, so a state change reported off the event thread
        // still updates Swing on it.
        CertificateStoreListener listener = state -> onEventThread(() -> cards.show(panel, state.name()));
        // addListener returns the store's current state, which is passed straight to the listener
        // so the matching card shows before any change happens.
        listener.storeStateChanged(store.addListener(listener));
        return panel;
    }

    private interface StoreStep {
        void run() throws Exception;
    }

    /**
     * Wraps a store step that may throw in a button. Any exception is shown as an error titled
     * with the button's text instead of escaping the action listener.
     */
    private static JButton button(String text, StoreStep step) {
        JButton button = new JButton(text);
        button.addActionListener(e -> {
            try {
                step.run();
            } catch (Exception ex) {
                CharlesContext.getInstance().error(text, ExceptionMessages.getMessage(ex));
            }
        });
        return button;
    }

    /**
     * Runs at once when already on the event thread, so callers there see the effect before
     * returning; otherwise the work is queued with invokeLater.
     */
    static void onEventThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * The server certificates of the store, kept in step with it.
     */
    static class CertificatesTableModel extends EditableRowsTableModel implements CertificateListener, CertificateStoreListener {

        private static final long serialVersionUID = 1L;

        private final CertificateStore store;
        /**
         * Replaced whole on each store state change and changed one entry at a time on certificate
         * events; the listener updates go through onEventThread.
         */
        private List<com.xk72.keystore.KeyEntry> rows;

        CertificatesTableModel(CertificateStore store) {
            this.store = store;
            // Loads the rows with this model passed as the CertificateListener, then registers for
            // the store's events. A read failure is reported and leaves the table empty.
            rows = read(this);
            store.addListener(this);
        }

        private List<com.xk72.keystore.KeyEntry> read(CertificateListener listener) {
            try {
                return new ArrayList<>(store.getServerCertificates(listener));
            } catch (IOException | GeneralSecurityException e) {
                CharlesContext.getInstance().error("Failed to read the Secure Store: " + ExceptionMessages.getMessage(e));
                return new ArrayList<>();
            }
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public String getColumnName(int column) {
            // Column indexes map to Name, Issuer and Expires; an index outside 0 to 2 throws
            // ArrayIndexOutOfBoundsException.
            return new String[] { "Name", "Issuer", "Expires" }[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == 2 ? Date.class : String.class;
        }

        @Override
        public Object getValueAt(int row, int column) {
            // Name and Issuer are display forms of the subject and issuer names. Expires is the
            // notAfter date, typed as Date so the table renders it as a date.
            X509Certificate certificate = (X509Certificate) rows.get(row).getCertificate();
            return column == 0 ? DistinguishedNames.getDisplayName(certificate.getSubjectX500Principal()) : column == 1 ? DistinguishedNames.getDisplayName(certificate.getIssuerX500Principal()) : certificate.getNotAfter();
        }

        com.xk72.keystore.KeyEntry getRowAt(int row) {
            return rows.get(row);
        }

        /**
         * Removes the certificates of the rows from the store.
         *
         * @param rows the rows as the table shows them
         * @param modelRows the same rows in this model
         */
        void removeRows(int[] rows, int[] modelRows) {
            // All entries are collected before any is removed, because each removal can report
            // certificateRemoved and, on the event thread, shift the row indexes in this list. A
            // failure stops the loop, so later entries stay in the store.
            List<com.xk72.keystore.KeyEntry> removed = new ArrayList<>();
            for (int row : modelRows) {
                removed.add(this.rows.get(row));
            }
            try {
                for (com.xk72.keystore.KeyEntry certificate : removed) {
                    store.removeCertificate(certificate);
                }
            } catch (Exception e) {
                CharlesContext.getInstance().error("Remove", "Failed to remove the certificate: " + ExceptionMessages.getMessage(e));
            }
        }

        private int indexOf(String alias) {
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getKeyAlias().equals(alias)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void certificateAdded(com.xk72.keystore.KeyEntry certificate) {
            onEventThread(() -> {
                // Only aliases starting with "server_" belong in this table, and an alias already
                // shown is not added twice.
                if (certificate.getKeyAlias().startsWith("server_") && indexOf(certificate.getKeyAlias()) < 0) {
                    rows.add(certificate);
                    fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
                }
            });
        }

        @Override
        public void certificateRemoved(com.xk72.keystore.KeyEntry certificate) {
            onEventThread(() -> {
                // The row is found by alias, so a removed entry that the table does not show is
                // ignored.
                int row = indexOf(certificate.getKeyAlias());
                if (row >= 0) {
                    rows.remove(row);
                    fireTableRowsDeleted(row, row);
                }
            });
        }

        @Override
        public void storeStateChanged(CertificateStoreState state) {
            onEventThread(() -> {
                // After a state change the whole list is read again, this time with no certificate
                // listener passed, and the table redraws fully.
                rows = read(null);
                fireTableDataChanged();
            });
        }
    }
}
