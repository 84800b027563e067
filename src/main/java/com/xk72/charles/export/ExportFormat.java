package com.xk72.charles.export;

import com.xk72.amf.rpc.AMFRPC;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.TransactionCollector;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Date;

/**
 * An export format: it writes the transactions of a session to a stream, and formats the values
 * in the way that {@link Importer} reads them back.
 */
public abstract class ExportFormat implements Exporter {

    private boolean summary;

    /**
     * The format's id, which is also the extension of its files.
     */
    public abstract String getFormatId();

    public abstract void writeSessions(TransactionCollector collector, OutputStream out) throws IOException;

    @Override
    public void export(Session session, File file) throws IOException {
        TransactionCollector collector = new TransactionCollector();
        collector.collect(session);
        // The file is closed even when writing throws, but what was already written stays in it.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            writeSessions(collector, out);
            out.flush();
        }
    }

    /**
     * Makes this the summary form of the format, which leaves out headers and bodies.
     */
    public ExportFormat asSummary() {
        // This changes this instance itself and returns it for chaining. Nothing here turns the
        // summary form back off.
        summary = true;
        return this;
    }

    protected boolean isSummary() {
        return summary;
    }

    protected String formatAddress(InetAddress address) {
        return address != null ? address.getHostAddress() : null;
    }

    protected String formatTime(Date date) {
        return date != null ? AMFRPC.formatDate(date) : null;
    }

    protected String formatMillis(Date date) {
        // Milliseconds since the epoch, so new Date(0) gives "0".
        return date != null ? Long.toString(date.getTime()) : null;
    }

    protected String formatDuration(Number millis) {
        return millis != null ? millis.toString() : null;
    }

    /**
     * Bytes per second, to one decimal place.
     */
    protected String formatSpeed(Double speed) {
        // Locale.ROOT keeps a dot as the decimal point under any default locale, so 1234.56 gives
        // "1234.6".
        return speed != null ? String.format(java.util.Locale.ROOT, "%.1f", speed) : null;
    }

    /**
     * Whether decoded text holds characters that show that the bytes were not text: bytes not
     * valid in the charset, or control characters other than white space.
     */
    protected boolean isBinary(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // U+FFFD stands for bytes invalid in the charset. DEL (0x7f) and C0 controls other
            // than tab, LF, CR and FF also count as binary.
            if (c == '\uFFFD' || (c < 0x20 && c != '\t' && c != '\n' && c != '\r' && c != '\f') || c == 0x7f) {
                return true;
            }
        }
        return false;
    }
}
