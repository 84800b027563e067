/*
 * Decides which kind of viewer shows one side of a transaction, and keeps the saved list of
 * content type to viewer mappings behind that choice. A choice stored as a property on the
 * transaction wins; otherwise, while the feature is switched on, the first enabled mapping whose
 * content type matches the side's MIME type applies. The list lives in one configuration object
 * that reports changes as property change events, and the dialog's table listens to them. The
 * dialog works on that live list, so removing a row or ticking the Enabled column changes it at
 * once, while the on/off switch is written only by save().
 */
package com.xk72.charles.gui.transaction.viewers;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.settings.SettingsFormPanelTableRowEditor;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.utils.FormUtils;
import com.xk72.charles.model.Transaction;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

/**
 * Viewer Mappings: a content type mapped to a kind of viewer, so that viewer shows bodies of that
 * type whatever their header says. A "view as" choice on one transaction goes first.
 */
public class TransactionViewerContentTypeManager {

    /**
     * Keys of the transaction properties that hold a per-transaction choice for the request and
     * response sides; both lookups below pick one by flags.
     */
    public static final String REQUEST_VIEWER_CONTENT_TYPE_PROPERTY = "com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY";
    public static final String RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY = "com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY";

    /**
     * Fetched once when a manager is made; the settings panel reads and writes the mappings and
     * the switch only through this reference.
     */
    final ViewerContentTypeMappingConfiguration mappingConfiguration = getMappingConfiguration();

    /**
     * The name of the feature, for its menu item and dialog.
     */
    public static String getFeatureName() {
        return "Viewer Mappings";
    }

    /**
     * The saved mappings.
     */
    public static ViewerContentTypeMappingConfiguration getMappingConfiguration() {
        return CharlesContext.getInstance().getConfiguration().getToolConfiguration(ViewerContentTypeMappingConfiguration.class);
    }

    /**
     * The kind of viewer chosen for the side of the transaction: its "view as" choice, else the
     * first enabled mapping of its content type while mappings are on, else null.
     */
    public static ViewerContentType getViewerContentType(Transaction t, int flags) {
        // Bit 1 of flags selects the request property, so flags 1 or 3 read the request key and
        // flags 2 reads the response key.
        Object chosen = t.getProperty((flags & 1) != 0 ? REQUEST_VIEWER_CONTENT_TYPE_PROPERTY : RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY);
        // A missing property is null and fails instanceof, so control falls through to the
        // mappings; a stored ViewerContentTypeMapping also passes, being a subclass.
        if (chosen instanceof ViewerContentTypeConfig) {
            return ((ViewerContentTypeConfig) chosen).getViewerContentType();
        }
        ViewerContentTypeMappingConfiguration configuration = getMappingConfiguration();
        String mimeType = AbstractTransactionViewer.getContentMimeType(t, flags);
        // Mappings are ignored while the switch is off or the side has no MIME type, and the
        // method then returns null.
        if (configuration.isToolEnabled() && mimeType != null) {
            for (ViewerContentTypeMapping mapping : configuration.getMappings()) {
                // The list is searched in order and the first enabled match wins, ignoring case,
                // so "Text/XML" matches a mapping for "text/xml"; disabled rows are skipped, which
                // lets a later enabled row for the same type apply, and a mapping with no content
                // type never matches.
                if (mapping.isEnabled() && mimeType.equalsIgnoreCase(mapping.getContentType())) {
                    return mapping.getViewerContentType();
                }
            }
        }
        // Null tells TransactionViewer.display to fall back to the last selected tab or to the
        // highest priority one.
        return null;
    }

    /**
     * The settings chosen for the side of the transaction: its "view as" choice, else the first
     * enabled mapping of its content type while mappings are on, else null.
     */
    public static ViewerContentTypeConfig getViewerContentTypeConfig(Transaction t, int flags) {
        // Same lookup as getViewerContentType, but this returns the whole settings object so a
        // viewer can read its protobuf fields as well.
        Object chosen = t.getProperty((flags & 1) != 0 ? REQUEST_VIEWER_CONTENT_TYPE_PROPERTY : RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY);
        if (chosen instanceof ViewerContentTypeConfig) {
            return (ViewerContentTypeConfig) chosen;
        }
        ViewerContentTypeMappingConfiguration configuration = getMappingConfiguration();
        String mimeType = AbstractTransactionViewer.getContentMimeType(t, flags);
        if (configuration.isToolEnabled() && mimeType != null) {
            for (ViewerContentTypeMapping mapping : configuration.getMappings()) {
                if (mapping.isEnabled() && mimeType.equalsIgnoreCase(mapping.getContentType())) {
                    // The stored mapping itself is returned, so anything set on the result changes
                    // the saved mapping.
                    return mapping;
                }
            }
        }
        return null;
    }

    /**
     * How to view a body: the kind of viewer.
     */
    public static class ViewerContentTypeConfig {
        /**
         * Null for an object made with the no-argument constructor, as a new mapping is until its
         * form is saved.
         */
        private ViewerContentType viewerContentType;

        public ViewerContentTypeConfig() {
        }

        public ViewerContentTypeConfig(ViewerContentType viewerContentType) {
            this.viewerContentType = viewerContentType;
        }

        public ViewerContentType getViewerContentType() {
            return viewerContentType;
        }

        public void setViewerContentType(ViewerContentType viewerContentType) {
            this.viewerContentType = viewerContentType;
        }

        // Protobuf decoding: the descriptor set URL, the message type, JSON or binary, and
        // delimited or not (null: try both).
        private String protobufDescriptorUrl;
        private String protobufMessageType;
        private boolean json;
        /**
         * A Boolean rather than a boolean, so that null can stand for the third case.
         */
        private Boolean protobufDelimited;

        public String getProtobufDescriptorUrl() {
            return protobufDescriptorUrl;
        }

        public void setProtobufDescriptorUrl(String protobufDescriptorUrl) {
            this.protobufDescriptorUrl = protobufDescriptorUrl;
        }

        public String getProtobufMessageType() {
            return protobufMessageType;
        }

        public void setProtobufMessageType(String protobufMessageType) {
            this.protobufMessageType = protobufMessageType;
        }

        public boolean isJson() {
            return json;
        }

        public void setJson(boolean json) {
            this.json = json;
        }

        /**
         * Can return null, so a caller that unboxes it without a check would throw
         * NullPointerException.
         */
        public Boolean isProtobufDelimited() {
            return protobufDelimited;
        }
    }

    /**
     * One mapping: bodies of the content type are viewed with the kind of viewer.
     */
    @XStreamAlias("viewerContentTypeMapping")
    public static class ViewerContentTypeMapping extends ViewerContentTypeConfig {
        /**
         * True by default, so a mapping is active as soon as it is put in the list.
         */
        private boolean enabled = true;
        /**
         * Compared without regard to case against the side's MIME type; the edit form stores it
         * trimmed.
         */
        private String contentType;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getContentType() {
            return contentType;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }
    }

    @XStreamAlias("viewerContentTypeMappingConfiguration")
    public static class ViewerContentTypeMappingConfiguration implements Configuration {
        private boolean toolEnabled;
        /**
         * getMappings hands out this list itself, and callers such as the Remove button change it
         * in place and then call fireUpdated so that listeners redraw.
         */
        private List<ViewerContentTypeMapping> mappings = new ArrayList<>();
        private transient PropertyChangeSupport changes;

        public List<ViewerContentTypeMapping> getMappings() {
            return mappings;
        }

        public boolean isToolEnabled() {
            return toolEnabled;
        }

        public void setToolEnabled(boolean toolEnabled) {
            boolean old = this.toolEnabled;
            this.toolEnabled = toolEnabled;
            // PropertyChangeSupport sends no event when the old and new values are equal, so
            // setting the switch to its current state notifies nobody.
            changes().firePropertyChange("toolEnabled", old, toolEnabled);
        }

        /**
         * Tells the listeners that the mappings changed.
         */
        public void fireUpdated() {
            // With a null old value the event fires even though the list is the same object as
            // before, which a change-only comparison would otherwise suppress.
            changes().firePropertyChange("mappings", null, mappings);
        }

        public void addPropertyChangeListener(PropertyChangeListener l) {
            changes().addPropertyChangeListener(l);
        }

        /**
         * Synchronized so that two threads calling it together can't each create a support object
         * and lose the listeners added to one of them.
         */
        private synchronized PropertyChangeSupport changes() {
            // transient, so made again after the settings are read
            if (changes == null) {
                changes = new PropertyChangeSupport(this);
            }
            return changes;
        }
    }

    /**
     * The Viewer Mappings dialog: a switch for the feature and the table of mappings. Adding or
     * editing a mapping saves it at once; OK saves the switch.
     */
    public static class SettingsPanel extends com.xk72.charles.gui.settings.SettingsPanel {
        /**
         * Made with the panel, so its mappingConfiguration is read when the dialog is built.
         */
        private final TransactionViewerContentTypeManager manager = new TransactionViewerContentTypeManager();
        private final JCheckBox enabled = new JCheckBox("Enable Viewer Mappings");
        final JTable table;

        public SettingsPanel() {
            super(getFeatureName());
            ViewerContentTypeMappingConfiguration configuration = manager.mappingConfiguration;
            setLayout(FormUtils.formLayout());
            // The model keeps no copy and reads the live list on every call, so row counts follow
            // additions and removals once the table is told that the data changed.
            AbstractTableModel model = new AbstractTableModel() {
                public int getRowCount() {
                    return configuration.getMappings().size();
                }

                public int getColumnCount() {
                    return 3;
                }

                public String getColumnName(int column) {
                    return column == 0 ? "Enabled" : column == 1 ? "Content Type" : "Viewer";
                }

                public Class<?> getColumnClass(int column) {
                    return column == 0 ? Boolean.class : Object.class;
                }

                public boolean isCellEditable(int row, int column) {
                    // Only the Enabled checkbox can be edited in place; content type and viewer
                    // change through the Edit form.
                    return column == 0;
                }

                public Object getValueAt(int row, int column) {
                    ViewerContentTypeMapping mapping = configuration.getMappings().get(row);
                    // Column 2 returns the enum, which the table shows through its toString title,
                    // such as "JavaScript" for JAVASCRIPT.
                    return column == 0 ? mapping.isEnabled() : column == 1 ? mapping.getContentType() : mapping.getViewerContentType();
                }

                public void setValueAt(Object value, int row, int column) {
                    // Only column 0 is editable, so the value is always the Boolean from the
                    // checkbox, and it is written straight into the mapping in the list.
                    configuration.getMappings().get(row).setEnabled((Boolean) value);
                }
            };
            table = new JTable(model);
            // Any property change, the switch included, makes the table reload every row from the
            // list.
            configuration.addPropertyChangeListener(e -> model.fireTableDataChanged());

            EnableAwareJPanel mappingsPanel = new EnableAwareJPanel(FormUtils.formLayout());
            mappingsPanel.add(new JScrollPane(table), "span,grow,push");
            JButton add = new JButton("Add");
            JButton edit = new JButton("Edit");
            JButton remove = new JButton("Remove");
            mappingsPanel.add(add, "span,split 3");
            mappingsPanel.add(edit);
            mappingsPanel.add(remove);
            // A new mapping starts enabled with no content type or viewer, and addNew tells
            // MappingEditListener that it is not yet one of the rows.
            add.addActionListener(e -> editMapping(new ViewerContentTypeMapping(), true));
            edit.addActionListener(e -> {
                // The selected row is -1 when nothing is selected; no sorter is set on the table,
                // so a view row index is also the list index.
                if (table.getSelectedRow() >= 0) {
                    editMapping(configuration.getMappings().get(table.getSelectedRow()), false);
                }
            });
            remove.addActionListener(e -> {
                if (table.getSelectedRow() >= 0) {
                    configuration.getMappings().remove(table.getSelectedRow());
                    // Without this event the model would report fewer rows while the table still
                    // showed the old ones.
                    configuration.fireUpdated();
                }
            });

            // setSelected fires no item event when the box already has that state, so the next
            // line enables the mappings panel explicitly to match the saved switch.
            enabled.addItemListener(new EnabledToggleListener(mappingsPanel));
            enabled.setSelected(configuration.isToolEnabled());
            mappingsPanel.setEnabled(enabled.isSelected());
            add(enabled, "span");
            add(mappingsPanel, "span,grow,push");
        }

        /**
         * Opens the form of one mapping; OK stores it through MappingEditListener.
         */
        void editMapping(ViewerContentTypeMapping mapping, boolean addNew) {
            JPanel form = new JPanel(FormUtils.formLayout());
            JTextField contentType = new JTextField(mapping.getContentType(), 24);
            JComboBox<ViewerContentType> viewer = new JComboBox<>(ViewerContentType.values());
            // A new mapping has no viewer, so the combo box keeps its first item, HTML, as the
            // default.
            if (mapping.getViewerContentType() != null) {
                viewer.setSelectedItem(mapping.getViewerContentType());
            }
            form.add(new JLabel("Content Type:"));
            form.add(contentType, "wrap");
            form.add(new JLabel("Viewer:"));
            form.add(viewer, "wrap");
            // The lambda runs only when the editor asks for the result, and it writes the trimmed
            // content type and chosen viewer into the mapping object passed in, not into a copy.
            SettingsFormPanelTableRowEditor.edit(this, "Edit Mapping", form, () -> {
                mapping.setContentType(contentType.getText().trim());
                mapping.setViewerContentType((ViewerContentType) viewer.getSelectedItem());
                return mapping;
            }, new MappingEditListener(manager, addNew));
        }

        @Override
        public boolean save() {
            // Only the switch is stored here; mapping edits were made in the live list before OK.
            manager.mappingConfiguration.setToolEnabled(enabled.isSelected());
            return true;
        }
    }
}
