/*
 * Extends the session sequence table with user-defined columns that each show a request or
 * response header of a transaction. The table model keeps the base columns at indexes below
 * baseColumnCount and appends the custom columns after them. Every column query checks that
 * boundary and either answers for the custom column or defers to SessionSequenceTableModel. The
 * column set lives in the user interface configuration, so adding or removing a column changes
 * that stored list and fires a structure change.
 */
package com.xk72.charles.gui.session.tables;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration.UserInterfaceProperty;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.SourcedTransaction;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExtensibleSessionSequenceTableModel extends SessionSequenceTableModel {
	private final CustomColumns config;
	private final int baseColumnCount;

	public ExtensibleSessionSequenceTableModel(List<ModelNode> aModelNodes) {
		super(aModelNodes);
    // When no set is stored under this key yet, an empty one is created and stored.
    CustomColumns columns = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().getProperty("ExtensibleSessionSequenceTableModel.CUSTOM_COLUMNS", CustomColumns.class);
    if (columns == null) {
			columns = new CustomColumns();
      CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().setProperty("ExtensibleSessionSequenceTableModel.CUSTOM_COLUMNS", columns);
		}
		config = columns;

		// Taken from super, because this class's own getColumnCount also counts the custom
		// columns; it is captured once and splits every index into base columns (below it) and
		// custom columns (from it up).
		baseColumnCount = super.getColumnCount();
	}

	public int getBaseColumnCount() {
		return baseColumnCount;
	}

	public void addColumn(CustomColumn aColumn) {
		config.getColumns().add(aColumn);
		fireTableStructureChanged();
	}

	public void removeColumn(int aIndex) {
		// Expects a table index, not a list index: with baseColumnCount N, table index N removes
		// the first custom column.
		config.getColumns().remove(aIndex - baseColumnCount);
		fireTableStructureChanged();
	}

	@Override
	public int getColumnCount() {
		// Custom column i sits at table index base count plus i.
		return super.getColumnCount() + config.getColumns().size();
	}

	@Override
	public int[] getInitialPositions() {
		int[] initialPositions = super.getInitialPositions();
		// The base array is copied, not extended in place, so the base model's shared positions
		// stay unchanged.
		int[] result = Arrays.copyOf(initialPositions, initialPositions.length + config.getColumns().size());

		int max = -1;
		for (int i: initialPositions) {
			if (i > max) {
				max = i;
			}
		}
		// Custom columns are placed after the highest base position: if the base maximum is 9 and
		// there are two custom columns, they get 10 and 11.
		for (int i = initialPositions.length; i < result.length; i++) {
			result[i] = ++max;
		}

		return result;
	}

	/**
	 * Custom columns are sized by measuring their values, and take a share of spare width; the
	 * base model has no field for them.
	 */
	@Override
	public boolean measureColumnValues(int aColumnIndex) {
		return aColumnIndex >= baseColumnCount || super.measureColumnValues(aColumnIndex);
	}

	@Override
	public Object getReferenceValue(int aColumnIndex) {
		// A custom column has no reference value, which fits measureColumnValues answering true
		// for it.
		return aColumnIndex >= baseColumnCount ? null : super.getReferenceValue(aColumnIndex);
	}

	@Override
	public float getGrowWeight(int aColumnIndex) {
		return aColumnIndex >= baseColumnCount ? 1 : super.getGrowWeight(aColumnIndex);
	}

	@Override
	public Class<?> getColumnClass(int aColumnIndex) {
		if (aColumnIndex >= baseColumnCount) {
			return String.class;
		}
		return super.getColumnClass(aColumnIndex);
	}

	@Override
	public boolean isCellEditable(int aRowIndex, int aColumnIndex) {
		if (aColumnIndex >= baseColumnCount) {
			return false;
		}
		return super.isCellEditable(aRowIndex, aColumnIndex);
	}

	private CustomColumn customColumn(int aColumnIndex) {
		return config.getColumns().get(aColumnIndex - baseColumnCount);
	}

	@Override
	public String getColumnName(int aColumnIndex) {
		if (aColumnIndex >= baseColumnCount) {
			return customColumn(aColumnIndex).getName();
		}
		return super.getColumnName(aColumnIndex);
	}

	@Override
	public String getColumnFullName(int aColumnIndex) {
		if (aColumnIndex >= baseColumnCount) {
			return customColumn(aColumnIndex).getName();
		}
		return super.getColumnFullName(aColumnIndex);
	}

	@Override
	public Object getValueAt(int aColumnIndex, ModelNode aModelNode) {
		if (aColumnIndex >= baseColumnCount) {
			// For a SourcedTransaction node the header lookup runs against its source transaction;
			// any other node type falls through to the base model.
			if (aModelNode instanceof SourcedTransaction) {
				// A SourcedTransaction must be checked before Transaction here, or its own headers
				// would be read instead of those of its source.
				return customColumn(aColumnIndex).getValue(((SourcedTransaction) aModelNode).getSource());
			} else if (aModelNode instanceof Transaction) {
				return customColumn(aColumnIndex).getValue((Transaction) aModelNode);
			}
		}
		return super.getValueAt(aColumnIndex, aModelNode);
	}

	/**
	 * XStream uses these aliases as element names when the configuration is written out and read
	 * back.
	 */
	@XStreamAlias("customColumns")
	public static class CustomColumns implements UserInterfaceProperty {
		private List<CustomColumn> columns = new ArrayList<>();

		public List<CustomColumn> getColumns() {
			return columns;
		}

		public void setColumns(List<CustomColumn> columns) {
			this.columns = columns;
		}
	}

	@XStreamAlias("column")
	public static class CustomColumn implements UserInterfaceProperty {
		private ColumnType type;
		private String parameter;
		private String displayName;

		public ColumnType getType() {
			return type;
		}

		public void setType(ColumnType type) {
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

		public String getName() {
			// An empty or null display name falls back to the header name, so the column heading
			// is never left blank while a parameter is set.
			if (displayName == null || displayName.isEmpty()) {
				return parameter;
			} else {
				return displayName;
			}
		}

		public String getValue(Transaction aTransaction) {
			Fields fields = null;
			// A column whose type is null has no header fields and always yields null.
			if (type == ColumnType.REQUEST_HEADER) {
				fields = aTransaction.getRequestHeader();
			} else if (type == ColumnType.RESPONSE_HEADER) {
				fields = aTransaction.getResponseHeader();
			}

			if (fields != null) {
				// Repeated headers are joined: values "a" and "b" give "[a, b]", a single value is
				// returned as is, and a missing header gives null.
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

	public enum ColumnType {
		REQUEST_HEADER("Request Header", "Req"),
		RESPONSE_HEADER("Response Header", "Res");

		private final String name;
		private final String prefix;

		ColumnType(String name, String prefix) {
			this.name = name;
			this.prefix = prefix;
		}

		public final String getDisplayPrefix() {
			return prefix;
		}

		/**
		 * Gives the long label, such as "Request Header", instead of the constant name;
		 * getDisplayPrefix gives the short form.
		 */
		@Override
		public final String toString() {
			return name;
		}
	}
}
