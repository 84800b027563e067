package com.xk72.charles.gui.session.tables;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.config.UserInterfaceConfiguration.UserInterfaceProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Serialized as "customColumns"; the list itself is the live shared configuration, so edits
 * through getColumns apply directly.
 */
@XStreamAlias("customColumns")
public class ExtensibleSessionSequenceTableModel$CustomColumns implements UserInterfaceProperty {
	private List<ExtensibleSessionSequenceTableModel$CustomColumn> columns = new ArrayList<>();

	public List<ExtensibleSessionSequenceTableModel$CustomColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<ExtensibleSessionSequenceTableModel$CustomColumn> columns) {
		this.columns = columns;
	}
}
