/*
 * Edits the breakpoints tool's enabled flag and its list of locations, both loaded from the tool's
 * configuration. save ends any open cell edit and replaces the configuration's locations with a
 * new LocationPatternConfiguration built from the table rows. It then sets the flag and calls the
 * tool's update, and always returns true.
 */
package com.xk72.charles.gui.tools.breakpoints;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.helper.LocationsTableHelper;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.gui.utils.FormUtils;
import com.xk72.charles.gui.utils.TableUtils;

import javax.swing.JCheckBox;

/**
 * The breakpoints tool's switch and its locations.
 */
class BreakpointsSettingsPanel extends SettingsPanel {

    private static final long serialVersionUID = 1L;

    private final BreakpointsTool tool;
    final JCheckBox enableBox = new JCheckBox("Enable Breakpoints");
    final LocationsTableHelper locationsTable;

    BreakpointsSettingsPanel(BreakpointsTool tool) {
        super(tool.getName());
        this.tool = tool;
        BreakpointsConfiguration configuration = (BreakpointsConfiguration) tool.getConfiguration();
        enableBox.setSelected(configuration.isToolEnabled());
        locationsTable = new LocationsTableHelper(configuration.getLocations().getLocationPatterns());
        setLayout(FormUtils.defaultLayout());
        add(enableBox);
        locationsTable.addTo(this, "grow");
    }

    @Override
    public boolean save() {
        // Without this, a value still being typed into a cell would be missing from the rows read
        // below.
        TableUtils.stopAllCellEditing(locationsTable.getTable());
        BreakpointsConfiguration configuration = (BreakpointsConfiguration) tool.getConfiguration();
        configuration.setLocations(new LocationPatternConfiguration(locationsTable.getRowsModel().getRows()));
        configuration.setToolEnabled(enableBox.isSelected());
        // update comes last, so it sees both the new locations and the new flag.
        tool.update();
        return true;
    }
}
