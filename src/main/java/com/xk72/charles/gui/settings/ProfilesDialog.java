/*
 * Manages named profiles, kept as XML settings files in a folder next to the settings file. The
 * list shows the files found there. Save exports the settings in use under the typed name, and
 * Switch To imports the selected profile with ImportExportDialog.importFrom, replacing the
 * settings in use. A failure of either step is shown as an error titled with the dialog's title.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.utils.FormUtils;
import com.xk72.util.ExceptionMessages;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Saves the settings under a name, and switches to the settings saved under a name. The profiles
 * are kept as settings files in a folder beside the settings file.
 */
public class ProfilesDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final File folder;
    final DefaultListModel<String> names = new DefaultListModel<>();
    final JList<String> list = new JList<>(names);
    final JTextField name = new JTextField(20);

    public ProfilesDialog(CharlesFrame frame, String title) {
        super(frame, title);
        File settings = CharlesContext.getInstance().getConfigFile().getAbsoluteFile();
        // For a settings file settings.xml, the folder is settings-profiles beside it. A file name
        // without a trailing .xml just gets -profiles appended.
        folder = new File(settings.getParentFile(), settings.getName().replaceFirst("\\.xml$", "") + "-profiles");
        JPanel content = new JPanel(FormUtils.dialogLayout());
        content.add(new JScrollPane(list), "h 150lp");
        JButton switchTo = new JButton("Switch To");
        content.add(switchTo, "growx 0");
        content.add(new JLabel("Save the settings in use as:"), "split 3");
        content.add(name, "growx");
        JButton save = new JButton("Save");
        content.add(save, "growx 0");
        JButton close = new JButton("Close");
        content.add(close, "tag ok,growx 0");
        setContentPane(content);
        list.addListSelectionListener(e -> switchTo.setEnabled(list.getSelectedValue() != null));
        // Disabled until a profile is selected; the selection listener above keeps it in step.
        switchTo.setEnabled(false);
        switchTo.addActionListener(e -> run(() -> ImportExportDialog.importFrom(file(list.getSelectedValue()))));
        save.addActionListener(e -> run(() -> {
            if (!name.getText().trim().isEmpty()) {
                // Blank or all-space names are ignored. The folder is created on the first save,
                // and saving under an existing name overwrites that profile's file. Reloading then
                // shows a new name in the list.
                folder.mkdirs();
                ImportExportDialog.exportTo(file(name.getText().trim()));
                load();
            }
        }));
        close.addActionListener(e -> dispose());
        load();
        pack();
        setLocationRelativeTo(frame);
    }

    private File file(String profile) {
        return new File(folder, profile + ".xml");
    }

    private void load() {
        names.clear();
        // list returns null when the folder does not exist yet, which leaves the list empty. Names
        // are sorted and lose their four-character .xml suffix.
        String[] files = folder.list((dir, file) -> file.endsWith(".xml"));
        if (files != null) {
            Arrays.sort(files);
            for (String file : files) {
                names.addElement(file.substring(0, file.length() - 4));
            }
        }
    }

    private interface Step {
        void run() throws IOException;
    }

    private void run(Step step) {
        try {
            step.run();
        } catch (IOException e) {
            CharlesContext.getInstance().error(getTitle(), ExceptionMessages.getMessage(e));
        }
    }
}
