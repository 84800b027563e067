package com.xk72.charles.gui.session.tables;

/**
 * The display name is returned by toString, so it is the text shown wherever the enum is listed.
 */
public enum ExtensibleSessionSequenceTableModel$ColumnType {
	REQUEST_HEADER("Request Header", "Req"),
	RESPONSE_HEADER("Response Header", "Res");

	private final String name;
	private final String prefix;

	ExtensibleSessionSequenceTableModel$ColumnType(String name, String prefix) {
		this.name = name;
		this.prefix = prefix;
	}

	public final String getDisplayPrefix() {
		return prefix;
	}

	@Override
	public final String toString() {
		return name;
	}
}
