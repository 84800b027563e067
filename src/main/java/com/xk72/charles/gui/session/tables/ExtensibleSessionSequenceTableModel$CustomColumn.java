package com.xk72.charles.gui.session.tables;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.config.UserInterfaceConfiguration.UserInterfaceProperty;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.util.Arrays;

/**
 * XStream writes this class under the element name "column" in saved configuration.
 */
@XStreamAlias("column")
public class ExtensibleSessionSequenceTableModel$CustomColumn implements UserInterfaceProperty {
	private ExtensibleSessionSequenceTableModel$ColumnType type;
	private String parameter;
	private String displayName;

	public ExtensibleSessionSequenceTableModel$ColumnType getType() {
		return type;
	}

	public void setType(ExtensibleSessionSequenceTableModel$ColumnType type) {
		this.type = type;
	}

	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Falls back to the header name when no display name is set or it is empty.
	 */
	public String getName() {
		if (displayName == null || displayName.isEmpty()) {
			return parameter;
		} else {
			return displayName;
		}
	}

	/**
	 * Returns null when type is null or the header is absent; several values for one header are
	 * joined as a bracketed list, e.g. "[a, b]".
	 */
	public String getValue(Transaction aTransaction) {
		Fields fields = null;
		if (type == ExtensibleSessionSequenceTableModel$ColumnType.REQUEST_HEADER) {
			fields = aTransaction.getRequestHeader();
		} else if (type == ExtensibleSessionSequenceTableModel$ColumnType.RESPONSE_HEADER) {
			fields = aTransaction.getResponseHeader();
		}

		if (fields != null) {
			String[] values = fields.getFieldValues(parameter);
			if (values == null || values.length == 0) {
				return null;
			} else if (values.length == 1){
				return values[0];
			} else {
				return Arrays.toString(values);
			}
		}
		return null;
	}
}
