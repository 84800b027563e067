/*
 * Shows a save dialog that offers eight export formats as file filters, with the Charles session
 * format preselected. It then hands the chooser result to an ExportFileHandler, together with this
 * action and every filter. Subclasses supply the suggested file name and implement doExport, which
 * receives an Exporter and the target file.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.export.Exporter;
import com.xk72.charles.gui.utils.FileDialogs;
import com.xk72.charles.lib.ExtensionFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

public abstract class AbstractExportAction extends AbstractAction {

    public AbstractExportAction() {
        super();
    }

    public AbstractExportAction(String name) {
        super(name);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        ExtensionFileFilter chlsFileFilter = new ExtensionFileFilter("chls", "Charles Session File");
        ExtensionFileFilter csvFileFilter = new ExtensionFileFilter("csv", "Comma Separated File");
        ExtensionFileFilter traceFileFilter = new ExtensionFileFilter("trace", "HTTP Trace File");
        ExtensionFileFilter xmlSummaryFileFilter = new ExtensionFileFilter("chlsx", "XML Summary File");
        // Both XML filters use the extension "chlsx" and both JSON filters use "chlsj". The filter
        // objects are therefore passed to the handler one by one, because the extension alone
        // cannot tell them apart.
        ExtensionFileFilter xmlSessionFileFilter = new ExtensionFileFilter("chlsx", "XML Session File");
        ExtensionFileFilter jsonSummaryFileFilter = new ExtensionFileFilter("chlsj", "JSON Summary File");
        ExtensionFileFilter jsonSessionFileFilter = new ExtensionFileFilter("chlsj", "JSON Session File");
        ExtensionFileFilter harFileFilter = new ExtensionFileFilter("har", "HTTP Archive");

        //choose a file to save to
        final JFileChooser fileChooser = FileDialogs.getConfiguredFileChooser();
        // With the accept-all filter disabled, the user must pick one of the listed formats.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.addChoosableFileFilter(chlsFileFilter);
        fileChooser.addChoosableFileFilter(csvFileFilter);
        fileChooser.addChoosableFileFilter(traceFileFilter);
        fileChooser.addChoosableFileFilter(xmlSummaryFileFilter);
        fileChooser.addChoosableFileFilter(xmlSessionFileFilter);
        fileChooser.addChoosableFileFilter(jsonSummaryFileFilter);
        fileChooser.addChoosableFileFilter(jsonSessionFileFilter);
        fileChooser.addChoosableFileFilter(harFileFilter);
        fileChooser.setFileFilter(chlsFileFilter);

        // defaultFilename() supplies the name that is pre-filled in the save dialog.
        FileDialogs.saveFileNamed(fileChooser, defaultFilename(), new ExportFileHandler(this, chlsFileFilter, csvFileFilter, traceFileFilter,
                xmlSummaryFileFilter, xmlSessionFileFilter, jsonSummaryFileFilter, jsonSessionFileFilter, harFileFilter));
    }

    /**
     * Receives the exporter for the chosen format and the target file. An IOException propagates
     * to the caller.
     */
    public abstract void doExport(Exporter exporter, File file) throws IOException;

    protected abstract String defaultFilename();
}
