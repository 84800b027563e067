package com.xk72.charles.gui.lib.table;

import com.xk72.charles.gui.lib.ComparableLong;

import javax.swing.SwingConstants;

/**
 * Shows a byte count, right aligned, in the largest unit that keeps it at 1 or more: "512 bytes",
 * "1.2 KB", "3.4 MB", "1.0 GB" (units of 1024). The value is a ComparableLong or a Number; any
 * other value, null included, is shown blank.
 */
public class SizeTableCellRenderer extends AlignedTableCellRenderer {

	private static final String[] UNITS = {"KB", "MB", "GB"};

	public SizeTableCellRenderer() {
		super(SwingConstants.RIGHT);
	}

	@Override
	protected void setValue(Object value) {
		if (value instanceof ComparableLong) {
			setText(formatSize(((ComparableLong) value).getValue()));
		} else if (value instanceof Number) {
			setText(formatSize(((Number) value).longValue()));
		} else {
			setText("");
		}
	}

	static String formatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " bytes";
		}
		double size = bytes / 1024.0;
		int unit = 0;
		while (size >= 1024 && unit < UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format("%.1f %s", size, UNITS[unit]);
	}
}
