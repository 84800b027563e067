/*
 * Handles a finished edit of a viewer content-type mapping. The mapping is always marked enabled
 * and is appended to the manager's mapping list only when the listener was built for a new row.
 * The whole tool is switched on if it was off. Listeners are notified and the configuration is
 * saved after each edit.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.settings.SettingsFormPanelTableRowEditor;

final class MappingEditListener implements SettingsFormPanelTableRowEditor.EditListener {
    /**
     * True when the edited mapping is a new row that must be appended; when false the mapping is
     * not added to the list.
     */
    private boolean addNew;
    private TransactionViewerContentTypeManager manager;

    MappingEditListener(TransactionViewerContentTypeManager manager, boolean addNew) {
        this.manager = manager;
        this.addNew = addNew;
    }

    @Override
    public final void updated(Object value) {
        TransactionViewerContentTypeManager.ViewerContentTypeMapping mapping = (TransactionViewerContentTypeManager.ViewerContentTypeMapping) value;
        TransactionViewerContentTypeManager.ViewerContentTypeMappingConfiguration configuration = this.manager.mappingConfiguration;
        mapping.setEnabled(true);
        if (addNew) {
            configuration.getMappings().add(mapping);
        }
        if (!configuration.isToolEnabled()) {
            configuration.setToolEnabled(true);
        }
        configuration.fireUpdated();
        CharlesContext.getInstance().saveConfig();
    }
}
