/*
 * Offers two actions on the whole settings tree. Export serialises the RootConfiguration in use to
 * an XML file with the context's XStream. Import parses such a file and merges it field by field
 * into the configuration objects in use, keeping existing settings objects and map entries in
 * place and writing plain values through setters where they exist. After the merge, each user and
 * proxy tool is updated, the proxy restarts if the port changed, and the result is saved.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.RootConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.utils.FileDialogs;
import com.xk72.charles.gui.utils.FormUtils;
import com.xk72.charles.gui.utils.SaveTarget;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.tools.spi.lib.CharlesTool;
import com.xk72.util.ExceptionMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

/**
 * Writes the settings to an XML file, and takes them from one.
 */
public class ImportExportDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    public ImportExportDialog(CharlesFrame frame, String title) {
        super(frame, title);
        JPanel content = new JPanel(FormUtils.dialogLayout());
        content.add(FormUtils.textArea("Export writes all the settings to an XML file. Import takes all the settings from such a file in place of those in use.", 360));
        JButton export = new JButton("Export Settings\u2026");
        JButton importButton = new JButton("Import Settings\u2026");
        JButton close = new JButton("Close");
        content.add(export, "split 2,growx 0");
        content.add(importButton, "growx 0");
        content.add(close, "tag ok,growx 0");
        setContentPane(content);
        export.addActionListener(e -> export());
        importButton.addActionListener(e -> importSettings());
        close.addActionListener(e -> dispose());
        pack();
        setLocationRelativeTo(frame);
    }

    private void export() {
        JFileChooser chooser = FileDialogs.getConfiguredFileChooser();
        chooser.setFileFilter(new ExtensionFileFilter("xml", "Settings XML Files"));
        // The anonymous SaveTarget has no preset file or filter and marks nothing as saved. Its
        // writeFile is where the chosen file receives the exported settings.
        FileDialogs.saveFile(chooser, new SaveTarget() {
            public File getFile() {
                return null;
            }

            public FileFilter getFilter() {
                return null;
            }

            public File resolveFile(File file) {
                return file;
            }

            public void writeFile(File file, FileFilter filter) throws IOException {
                exportTo(file);
            }

            public void markSaved(File file) {
            }
        });
    }

    private void importSettings() {
        JFileChooser chooser = FileDialogs.getConfiguredFileChooser();
        chooser.setFileFilter(new ExtensionFileFilter("xml", "Settings XML Files"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                importFrom(chooser.getSelectedFile());
            } catch (IOException e) {
                CharlesContext.getInstance().error("Failed to import the settings: " + ExceptionMessages.getMessage(e));
            }
        }
    }

    static void exportTo(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            CharlesContext.getInstance().getXStream().toXML(CharlesContext.getInstance().getConfiguration(), out);
        }
    }

    /**
     * Takes the settings of the file into the settings objects in use, through their setters where
     * they have them so that their listeners hear of it; then the tools take them, a new port
     * restarts the proxy, and the settings are saved.
     */
    static void importFrom(File file) throws IOException {
        CharlesContext ctx = CharlesContext.getInstance();
        RootConfiguration read;
        try (InputStream in = new FileInputStream(file)) {
            // Any RuntimeException from parsing is turned into an IOException naming the file.
            // That includes the ClassCastException raised when the file's root is not a
            // RootConfiguration.
            read = (RootConfiguration) ctx.getXStream().fromXML(in);
        } catch (RuntimeException e) {
            throw new IOException("Not a settings file: " + file.getName(), e);
        }
        // The port is read before the merge, so a change can be detected afterwards and the old
        // port passed to restart as the one to fall back to.
        int port = ctx.getConfiguration().getProxyConfiguration().getPort();
        try {
            copy(ctx.getConfiguration(), read);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        // Updates the user tools first, then the proxy tools, skipping null slots in either.
        for (Iterable<CharlesTool> tools : List.of(ctx.getUserTools(), ctx.getProxyTools())) {
            for (CharlesTool tool : tools) {
                if (tool != null) {
                    tool.update();
                }
            }
        }
        if (ctx.getConfiguration().getProxyConfiguration().getPort() != port) {
            ProxySettingsPanel.restart(ctx, port);
        }
        // Reached only when parsing and merging did not throw, so a file that fails to parse
        // leaves the stored settings file as it was.
        ctx.saveConfig();
    }

    @SuppressWarnings("unchecked")
    private static void copy(Object to, Object from) throws ReflectiveOperationException {
        // Walks from the target's class up through its superclasses, so inherited fields are
        // copied too; static and transient fields are skipped.
        for (Class<?> type = to.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) {
                    continue;
                }
                field.setAccessible(true);
                Object old = field.get(to);
                Object value = field.get(from);
                // Maps are merged, not replaced. Each key from the file either merges into an
                // existing value of the same settings class or is put in, and keys found only in
                // the old map stay.
                if (old instanceof Map && value instanceof Map) {
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                        Object oldEntry = ((Map<?, ?>) old).get(entry.getKey());
                        if (settings(oldEntry, entry.getValue())) {
                            copy(oldEntry, entry.getValue());
                        } else {
                            ((Map<Object, Object>) old).put(entry.getKey(), entry.getValue());
                        }
                    }
                } else if (settings(old, value)) {
                    // A nested settings object is filled in place, so code holding the old
                    // instance sees the new values.
                    copy(old, value);
                } else {
                    // Builds the setter name, so field "port" gives "setPort". The method must be
                    // public and take exactly the field's declared type, such as int for an int
                    // field.
                    String setter = "set" + Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
                    try {
                        to.getClass().getMethod(setter, field.getType()).invoke(to, value);
                    } catch (NoSuchMethodException e) {
                        // Without such a setter the field is written directly, and no setter logic
                        // runs.
                        field.set(to, value);
                    }
                }
            }
        }
    }

    /**
     * Whether both are settings objects of the program of one class, the old one to be kept.
     */
    private static boolean settings(Object old, Object value) {
        // Requires two non-null objects of exactly the same class, named under com.xk72. Enums,
        // library types such as String or List, and a null on either side count as plain values
        // and are replaced.
        return old != null && value != null && old.getClass() == value.getClass() && !(old instanceof Enum) && old.getClass().getName().startsWith("com.xk72.");
    }
}
