package com.xk72.charles.gui.lib.table;

import java.time.Duration;

import javax.swing.SwingConstants;

/**
 * Shows a duration in milliseconds, right aligned: "250 ms". The value is a Duration or a Number
 * of milliseconds; any other value, null included, is shown blank.
 */
public class DurationTableCellRenderer extends AlignedTableCellRenderer {

	public DurationTableCellRenderer() {
		super(SwingConstants.RIGHT);
	}

	@Override
	protected void setValue(Object value) {
		if (value instanceof Duration) {
			// toMillis drops any fraction, so 1.9 ms shows as "1 ms".
			setText(((Duration) value).toMillis() + " ms");
		} else if (value instanceof Number) {
			// longValue drops any fraction, so 2.7 shows as "2 ms".
			setText(((Number) value).longValue() + " ms");
		} else {
			setText("");
		}
	}
}
