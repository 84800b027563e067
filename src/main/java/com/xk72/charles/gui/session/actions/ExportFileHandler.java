/*
 * Serves as the save target of an export action. It proposes no file and offers the session-file
 * filter first. Once the user has picked a file and a filter, it maps the filter to an exporter
 * and hands both to the action. Two exporters are built in here: the session object serialized
 * through gzip, and a CSV of the sequence table's columns. The other formats come from exporter
 * classes, some switched to a summary form.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.amf.rpc.AMFRPC;
import com.xk72.charles.export.Exporter;
import com.xk72.charles.export.HarExporter;
import com.xk72.charles.export.JsonExporter;
import com.xk72.charles.export.TraceExporter;
import com.xk72.charles.export.XmlExporter;
import com.xk72.charles.gui.lib.ComparableLong;
import com.xk72.charles.gui.session.tables.TransactionField;
import com.xk72.charles.gui.utils.SaveTarget;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.zip.GZIPOutputStream;

import javax.swing.filechooser.FileFilter;

/**
 * Writes the export in the format of the filter the user chose.
 */
final class ExportFileHandler implements SaveTarget {

    /**
     * The program's own session file: the session serialized, gzip-compressed.
     */
    private static final Exporter CHLS = (session, file) -> {
        // Objects are written through gzip and a buffer into the file. Closing the outermost
        // stream finishes the gzip trailer before the file closes.
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(file))))) {
            out.writeObject(session);
        }
    };

    /**
     * A row of the sequence table's fields for each transaction, under a row of their names; the
     * icon has no text and is left out.
     */
    private static final Exporter CSV = (session, file) -> {
        // The collector gathers the session's transactions so that each becomes one CSV row.
        TransactionCollector collector = new TransactionCollector();
        collector.collect(session);
        // UTF-8 is set explicitly so the file does not depend on the platform's default charset.
        try (Writer out = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)), StandardCharsets.UTF_8)) {
            // The header row uses each field's full name, e.g. "Status Code" rather than the
            // column's "Code".
            out.write(row(TransactionField::getFullName));
            for (Transaction t : collector.getTransactions()) {
                out.write(row(field -> field.get(t)));
            }
        }
    };

    private AbstractExportAction action;
    /**
     * These filters are matched by identity in writeFile, so they must be the very instances the
     * chooser was given.
     */
    private ExtensionFileFilter chls;
    private ExtensionFileFilter csv;
    private ExtensionFileFilter trace;
    private ExtensionFileFilter xmlSummary;
    private ExtensionFileFilter xmlSession;
    private ExtensionFileFilter jsonSummary;
    private ExtensionFileFilter jsonSession;
    private ExtensionFileFilter har;

    ExportFileHandler(AbstractExportAction action, ExtensionFileFilter chls, ExtensionFileFilter csv, ExtensionFileFilter trace,
            ExtensionFileFilter xmlSummary, ExtensionFileFilter xmlSession, ExtensionFileFilter jsonSummary, ExtensionFileFilter jsonSession, ExtensionFileFilter har) {
        this.action = action;
        this.chls = chls;
        this.csv = csv;
        this.trace = trace;
        this.xmlSummary = xmlSummary;
        this.xmlSession = xmlSession;
        this.jsonSummary = jsonSummary;
        this.jsonSession = jsonSession;
        this.har = har;
    }

    /**
     * None: the user chooses.
     */
    public File getFile() {
        return null;
    }

    public FileFilter getFilter() {
        // The session-file filter is the one preselected in the chooser.
        return chls;
    }

    public File resolveFile(File file) {
        return file;
    }

    public void writeFile(File file, FileFilter filter) throws IOException {
        final Exporter exporter;
        // The comparisons are by reference, so a filter that is equal but not the same instance
        // falls through to the IOException below.
        if (filter == chls) {
            exporter = CHLS;
        } else if (filter == csv) {
            exporter = CSV;
        } else if (filter == trace) {
            exporter = new TraceExporter();
        } else if (filter == xmlSummary) {
            exporter = new XmlExporter().asSummary();
        } else if (filter == xmlSession) {
            exporter = new XmlExporter();
        } else if (filter == jsonSummary) {
            exporter = new JsonExporter().asSummary();
        } else if (filter == jsonSession) {
            exporter = new JsonExporter();
        } else if (filter == har) {
            exporter = new HarExporter();
        } else {
            // A filter that matches none of the above fails the save, with the filter's
            // description in the message.
            throw new IOException("No export format for " + filter.getDescription());
        }
        this.action.doExport(exporter, file);
    }

    public void markSaved(File file) {
    }

    private static String row(Function<TransactionField, Object> value) {
        // Fields are joined by commas, and each row ends with CRLF.
        StringJoiner row = new StringJoiner(",", "", "\r\n");
        for (TransactionField field : TransactionField.values()) {
            // The icon column yields the transaction object itself, which has no text to export.
            if (field != TransactionField.ICON) {
                row.add(csv(value.apply(field)));
            }
        }
        return row.toString();
    }

    /**
     * A CSV field: quoted when it holds a comma, a quote or a line break.
     */
    private static String csv(Object value) {
        // Dates go through the AMF date formatter, durations become whole milliseconds, sizes
        // become the plain number, and null becomes an empty field. For example, a 1.5 second
        // Duration becomes 1500.
        String s = value == null ? "" : value instanceof Date ? AMFRPC.formatDate((Date) value)
                : value instanceof Duration ? Long.toString(((Duration) value).toMillis())
                : value instanceof ComparableLong ? Long.toString(((ComparableLong) value).getValue()) : value.toString();
        // The (?s) flag lets "." cross line breaks, so the whole value is tested. Inner quotes are
        // doubled, e.g. a,"b" becomes "a,""b""".
        return s.matches("(?s).*[,\"\r\n].*") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }
}
