/*
 * Groups two unrelated helpers: static appearance utilities for the Aqua look and feel, and an
 * instance that turns a certificate into hex fingerprints. The appearance methods read the
 * component's "Aqua.appearance" client property through reflection, and fall back to false, null
 * or UIManager colours when that property is absent or the call fails. The certificate side needs
 * setCertificate before getFingerprints. getFingerprints packs SHA-1, SHA-256, a subject-name hex
 * string and the full encoding, all upper-cased, into a TransactionDescriptor.
 */
package com.xk72.charles.gui.utils;

import java.awt.Color;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lombok.SneakyThrows;

import org.bouncycastle.util.encoders.Hex;
import org.violetlib.vaquaclient.AppearanceSupport;

public final class CertificateInfo {

    /**
     * Set only through setCertificate; getFingerprints casts it to X509Certificate, so any other
     * certificate type fails there.
     */
    private Certificate certificate;

    /**
     * Runs the listener immediately, under any look and feel, so the initial state is applied;
     * later calls come only if addAppearanceListener registered it under Aqua.
     */
    public static void addAppearanceListenerAndNotify(final JComponent target, final ChangeListener listener) {
        listener.stateChanged(new ChangeEvent(target));
        addAppearanceListener(target, listener);
    }

    public static void addAppearanceListener(final JComponent target, final ChangeListener listener) {
        // Outside Aqua nothing is registered, so the listener never fires again after the initial
        // call.
        if (!UIUtils.isAquaLookAndFeel()) {
            return;
        }
        target.addPropertyChangeListener("Aqua.appearance", evt -> listener.stateChanged(new ChangeEvent(evt.getSource())));
    }

    public static boolean isDarkAppearance() {
        return Boolean.TRUE.equals(AppearanceSupport.isEffectiveAppearanceDark());
    }

    public static boolean isComponentDark(final JComponent target) {
        Object appearance = target.getClientProperty("Aqua.appearance");
        if (appearance != null) {
            try {
                // Looked up by name at run time; a missing method, a failed call or a non-Boolean
                // result all give false.
                Method method = appearance.getClass().getMethod("isDark");
                return Boolean.TRUE.equals(method.invoke(appearance));
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static void applyAquaAppearance(final JComponent target) {
        target.setOpaque(true);
        addAppearanceListenerAndNotify(target, CertificateInfo::syncColorsWithDefaults);
    }

    private static void syncColorsWithDefaults(final ChangeEvent evt) {
        JComponent target = (JComponent) evt.getSource();
        // A fresh JTextArea supplies the current default text colours; both pass through
        // ColorUtils.derive before being set on the target.
        JTextArea textArea = new JTextArea();
        target.setBackground(ColorUtils.derive(textArea.getBackground()));
        target.setForeground(ColorUtils.derive(textArea.getForeground()));
    }

    public static Color getAppearanceColor(final JComponent component, final String colorName, final String fallbackColor) {
        Color color = null;
        Map<String, Color> colors = getAppearanceColors(component);
        // With an appearance map present, a missing key yields null rather than the UIManager
        // fallback.
        if (colors != null) {
            color = colors.get(colorName);
        } else {
            color = UIManager.getColor(fallbackColor);
        }
        return color;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Color> getAppearanceColors(final JComponent component) {
        Object appearance = component.getClientProperty("Aqua.appearance");
        if (appearance != null) {
            try {
                Method method = appearance.getClass().getMethod("getColors");
                Object colors = method.invoke(appearance);
                // A non-Map result or any reflection failure ends in null, which makes
                // getAppearanceColor use the UIManager key instead.
                if (colors instanceof Map) {
                    return (Map<String, Color>) colors;
                }
            } catch (Exception ignored) {

            }
        }
        return null;
    }

    public static Color getSeparatorColor() {
        return getAppearanceColor(new JSplitPane(), "separator", "SplitPane.background");
    }

    public final CertificateInfo setCertificate(final Certificate certificate) {
        this.certificate = certificate;
        return this;
    }

    @SneakyThrows
    public final TransactionDescriptor getFingerprints() {
        final X509Certificate cert = (X509Certificate) certificate;

        final MessageDigest sha1Md = MessageDigest.getInstance("SHA-1");
        sha1Md.update(certificate.getEncoded());
        final String sha1Fingerprint = Hex.toHexString(sha1Md.digest()).toUpperCase();

        final MessageDigest sha256Md = MessageDigest.getInstance("SHA-256");
        sha256Md.update(certificate.getEncoded());
        final String sha256Fingerprint = Hex.toHexString(sha256Md.digest()).toUpperCase();

        // Skips the first three bytes of the DER-encoded subject name and hex-encodes the rest;
        // the encoding is fetched twice, once for the bytes and once for their length.
        final String subjectHashCode = Hex.toHexString(cert.getSubjectX500Principal().getEncoded(), 3, cert.getSubjectX500Principal().getEncoded().length - 3).toUpperCase();

        final String certificateHex = Hex.toHexString(cert.getEncoded()).toUpperCase();

        return new TransactionDescriptor(sha1Fingerprint, sha256Fingerprint, subjectHashCode, certificateHex);
    }
}
