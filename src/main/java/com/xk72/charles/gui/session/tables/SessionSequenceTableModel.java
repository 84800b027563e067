/*
 * Presents a list of model nodes as a Swing table with one row per node and one column per
 * TransactionField constant, in declaration order. Each column query is delegated to its
 * TransactionField, which reads, edits or describes the value for that node. It also supplies the
 * layout data used for column sizing and initial order. The node list is held, not copied, so
 * whoever changes it must fire the matching table events.
 */
package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.lib.table.ColumnSizingModel;
import com.xk72.charles.gui.lib.table.HideableColumnsTableModel;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.SourcedTransaction;
import com.xk72.charles.model.Transaction;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class SessionSequenceTableModel extends AbstractTableModel implements ColumnSizingModel, HideableColumnsTableModel {
	/**
	 * A column index equals the field's ordinal, which the row sorter relies on when it addresses
	 * fields by ordinal.
	 */
	private final static TransactionField[] fields = TransactionField.values();
	/**
	 * Static, so every instance shares one array, which each constructor refills with the same
	 * values.
	 */
	private final static int[] initialPositions = new int[fields.length];

	private final List<ModelNode> modelNodes;

	SessionSequenceTableModel(List<ModelNode> aModelNodes) {
		// The ten listed fields get initial positions 0 to 9; every other field gets -1.
		for (int i = 0; i < fields.length; i++) {
			switch (fields[i]) {
				case ICON:
					initialPositions[i] = 0;
					break;
				case HTTP_STATUS:
					initialPositions[i] = 1;
					break;
				case HTTP_METHOD:
					initialPositions[i] = 2;
					break;
				case HOST:
					initialPositions[i] = 3;
					break;
				case PATH:
					initialPositions[i] = 4;
					break;
				case REQUEST_TIME:
					initialPositions[i] = 5;
					break;
				case DURATION:
					initialPositions[i] = 6;
					break;
				case TOTAL_SIZE:
					initialPositions[i] = 7;
					break;
				case STATUS:
					initialPositions[i] = 8;
					break;
				case INFO:
					initialPositions[i] = 9;
					break;
				default:
					initialPositions[i] = -1;
			}
		}
		modelNodes = aModelNodes;
	}

	@Override
	public Class<?> getColumnClass(int aColumnIndex) {
		return fields[aColumnIndex].getType();
	}

	@Override
	public boolean isCellEditable(int aRowIndex, int aColumnIndex) {
		ModelNode node = modelNodes.get(aRowIndex);
		return fields[aColumnIndex].isEditable(node);
	}

	@Override
	public void setValueAt(Object aValue, int aRowIndex, int aColumnIndex) {
		fields[aColumnIndex].setValue(aValue, modelNodes.get(aRowIndex));
	}

	@Override
	public String getColumnName(int aColumnIndex) {
		return fields[aColumnIndex].getName();
	}

	@Override
	public String getColumnFullName(int aColumnIndex) {
		return fields[aColumnIndex].getFullName();
	}

	@Override
	public int getColumnCount() {
		return fields.length;
	}

	@Override
	public int getRowCount() {
		return modelNodes.size();
	}

	@Override
	public Object getValueAt(int aRowIndex, int aColumnIndex) {
		return getValueAt(aColumnIndex, modelNodes.get(aRowIndex));
	}

	/**
	 * Lets a value be read for a node without knowing its row, as the search does; index -1
	 * returns the node itself.
	 */
	public Object getValueAt(int aColumnIndex, ModelNode aModelNode) {
		// column -1 yields the row's model node itself
		if (aColumnIndex == -1) {
			return aModelNode;
		}

		TransactionField field = fields[aColumnIndex];
		// SourcedTransaction is tested first so it takes the decorated path even when it is also a
		// Transaction.
		if (aModelNode instanceof SourcedTransaction) {
			return field.getDecoratedTransactionValue((SourcedTransaction) aModelNode);
		} else if (aModelNode instanceof Transaction) {
			return field.get((Transaction) aModelNode);
		}
		// Only SourcedTransaction and Transaction nodes are accepted as rows.
		throw new IllegalArgumentException("ModelNode is not acceptable");
	}

	@Override
	public int[] getInitialPositions() {
		return initialPositions;
	}

	@Override
	public Object getReferenceValue(int aColumnIndex) {
		return fields[aColumnIndex].getReferenceValue();
	}

	/**
	 * Columns with a reference value are sized by it.
	 */
	@Override
	public boolean measureColumnValues(int aColumnIndex) {
		// A column is measured by its values only when its field has no reference value.
		return fields[aColumnIndex].getReferenceValue() == null;
	}

	@Override
	public Integer getPreferredWidth(int aColumnIndex) {
		return null;
	}

	@Override
	public float getGrowWeight(int aColumnIndex) {
		return fields[aColumnIndex].getGrowWeight();
	}
}
