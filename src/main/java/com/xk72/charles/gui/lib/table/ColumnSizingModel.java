package com.xk72.charles.gui.lib.table;

/**
 * Implemented by a table model that gives hints for sizing its columns to their content. Columns
 * are given by model index.
 */
public interface ColumnSizingModel {

	/**
	 * A fixed width for the column, used instead of measuring it; null (the default) to measure.
	 */
	default Integer getPreferredWidth(int column) {
		// Null means no fixed width, so each column is measured or sized from its reference value
		// unless the model overrides this.
		return null;
	}

	/**
	 * Whether the column is sized by measuring its row values. When false, the width comes from
	 * {@link #getReferenceValue(int)} instead.
	 */
	boolean measureColumnValues(int column);

	/**
	 * A value as wide as the column's values should be, for a column whose values are not
	 * measured.
	 */
	Object getReferenceValue(int column);

	/**
	 * The share of any spare or missing table width that the column takes: 0 keeps its width.
	 */
	float getGrowWeight(int column);
}
