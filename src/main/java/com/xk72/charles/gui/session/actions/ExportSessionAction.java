/*
 * Exports a whole session with the exporter chosen in the save dialog. It suggests the given
 * default file name, or "Untitled" when that name is null.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.export.Exporter;
import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;

public class ExportSessionAction extends AbstractExportAction {

    private final Session session;
    private final String defaultFileName;

    public ExportSessionAction(Session session, String defaultFileName) {
        this.session = session;
        this.defaultFileName = defaultFileName;
    }

    public void doExport(Exporter exporter, File file) throws IOException {
        // The session and the chosen file are passed straight to the exporter.
        exporter.export(this.session, file);
    }

    protected String defaultFilename() {
        return this.defaultFileName != null ? this.defaultFileName : "Untitled";
    }
}
