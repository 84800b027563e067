package com.xk72.charles.gui.lib.table;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a column header with the table header's default renderer, but with its own horizontal
 * alignment (a SwingConstants value).
 */
public class HeaderRenderer implements TableCellRenderer {

	private final int swingAlignment;
	private final AlignedHeader alignedHeader = new AlignedHeader();

	public HeaderRenderer(int swingAlignment) {
		this.swingAlignment = swingAlignment;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The default renderer is asked first, so the header keeps its usual look.
		Component component = table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (!(component instanceof JLabel)) {
			// A component that is not a JLabel is returned as it is, without the alignment.
			return component;
		}
		// One wrapper serves every call; it always paints the label from the latest call.
		alignedHeader.label = (JLabel) component;
		return alignedHeader;
	}

	/**
	 * The default renderer's label is shared by every column that has no renderer of its own, so
	 * the alignment is set only while this header paints it and then put back.
	 */
	private final class AlignedHeader extends JComponent {
		private JLabel label;

		@Override
		public Dimension getPreferredSize() {
			return label.getPreferredSize();
		}

		@Override
		public void paint(Graphics g) {
			int alignment = label.getHorizontalAlignment();
			label.setHorizontalAlignment(swingAlignment);
			// Sized to the header cell, so the alignment is applied across the full width.
			label.setBounds(0, 0, getWidth(), getHeight());
			label.paint(g);
			// Put back, so columns that use the default renderer keep their own alignment.
			label.setHorizontalAlignment(alignment);
		}
	}
}
