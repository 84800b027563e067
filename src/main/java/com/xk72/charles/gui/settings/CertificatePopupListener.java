/*
 * Opens a one-item context menu on a row of the certificates table. The action in that menu calls
 * back here to show the row's certificate details in a message dialog.
 */
package com.xk72.charles.gui.settings;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.cert.X509Certificate;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * The menu of a row of the certificates table, which shows the row's certificate.
 */
final class CertificatePopupListener extends MouseAdapter {

    private final JTable table;

    CertificatePopupListener(JTable table) {
        this.table = table;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // Popup triggers arrive on press on some platforms and on release on others, so both
        // events are checked.
        showPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        showPopup(e);
    }

    private void showPopup(MouseEvent e) {
        int row = table.rowAtPoint(e.getPoint());
        // A click outside any row gives -1 and is ignored.
        if (e.isPopupTrigger() && row >= 0) {
            table.setRowSelectionInterval(row, row);
            // The view row is converted to a model row so that a sorted table still picks the
            // clicked certificate.
            com.xk72.keystore.KeyEntry certificate = ((ImportCertificateHelper.CertificatesTableModel) table.getModel()).getRowAt(table.convertRowIndexToModel(row));
            JPopupMenu menu = new JPopupMenu();
            menu.add(new ServerSSLCertificatesSettingsPanel.ShowCertificateAction(this, "Show Certificate", certificate, e));
            menu.show(table, e.getX(), e.getY());
        }
    }

    void showCertificate(com.xk72.keystore.KeyEntry certificate, MouseEvent e) {
        X509Certificate x509 = (X509Certificate) certificate.getCertificate();
        // The serial number is shown in hexadecimal.
        JOptionPane.showMessageDialog(table, "Subject: " + x509.getSubjectX500Principal().getName() + "\nIssuer: " + x509.getIssuerX500Principal().getName()
                + "\nValid from: " + x509.getNotBefore() + "\nValid until: " + x509.getNotAfter() + "\nSerial number: " + x509.getSerialNumber().toString(16),
                "Certificate", JOptionPane.INFORMATION_MESSAGE);
    }
}
