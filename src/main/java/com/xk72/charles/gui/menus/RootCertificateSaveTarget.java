package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.utils.SaveTarget;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;

import javax.swing.filechooser.FileFilter;

/**
 * Writes the root certificate: DER with the binary filter, else PEM.
 */
final class RootCertificateSaveTarget implements SaveTarget {

    private final ExtensionFileFilter pem;
    private final ExtensionFileFilter cer;

    RootCertificateSaveTarget(ExtensionFileFilter pem, ExtensionFileFilter cer) {
        this.pem = pem;
        this.cer = cer;
    }

    @Override
    public File getFile() {
        return null;
    }

    @Override
    public FileFilter getFilter() {
        return pem;
    }

    @Override
    public File resolveFile(File file) {
        return file;
    }

    @Override
    public void writeFile(File file, FileFilter filter) throws IOException {
        byte[] der;
        try {
            der = CharlesContext.getInstance().getSSLManager().getRootCertificate().getEncoded();
        } catch (CertificateEncodingException e) {
            throw new IOException(e);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            if (filter == cer) {
                out.write(der);
            } else {
                String base64 = Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der);
                out.write(("-----BEGIN CERTIFICATE-----\n" + base64 + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII));
            }
        }
    }

    @Override
    public void markSaved(File file) {
    }
}
