/*
 * Prepares Swing tables for display and sizes their columns. styleTable sets spacing, stripes,
 * fonts and row height, then picks header and cell renderers for each column from the model's
 * column class. fitColumnWidths, meant to run afterwards, measures headers and sampled cell values
 * to set preferred and minimum widths. It then spreads any spare or missing table width over
 * weighted columns. stopAllCellEditing walks a container tree and asks each table's active editor
 * to stop, while an instance only holds a ParentHolder and an HttpContext handed in at
 * construction.
 */
package com.xk72.charles.gui.utils;

import com.xk72.charles.gui.lib.ComparableLong;
import com.xk72.charles.gui.lib.table.AlignedTableCellRenderer;
import com.xk72.charles.gui.lib.table.CharlesDefaultTableCellRenderer;
import com.xk72.charles.gui.lib.table.ColumnSizingModel;
import com.xk72.charles.gui.lib.table.DurationTableCellRenderer;
import com.xk72.charles.gui.lib.table.HeaderRenderer;
import com.xk72.charles.gui.lib.table.SizeTableCellRenderer;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.proxy.http.HttpContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.time.Duration;
import java.util.Date;
import java.util.EnumSet;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.plaf.UIResource;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.violetlib.vaquaclient.JTableWithMargins;

public final class TableUtils {

	/**
	 * Both fields are set only by the constructor and read only through the getters; none of the
	 * static methods touch them.
	 */
	private HttpContext httpContext;
	private ParentHolder parentModel;

	/**
	 * Flags for styleTable; an empty set gives striped rows in the table's own font.
	 */
	public static enum TableOptions {
		NoStripes,
		CustomFont,
		ContentTextSize,	// only applicable when is CustomFont
	}
	
	// n.b. call fitColumnWidths() after to define sensible table widths
	public static void styleTable(JTable table) {
		styleTable(table, EnumSet.noneOf(TableOptions.class));
	}
	
	/**
	 * Run this before fitColumnWidths: the 8-pixel intercell spacing set here is added to every
	 * width measured there.
	 */
	public static void styleTable(JTable table, EnumSet<TableOptions> options) {
		// Fill viewport height
		UIUtils.fillViewportHeight(table);
		
		// Ensure opaque
		table.setOpaque(true);
		
		CertificateInfo.applyAquaAppearance(table);
		
		table.setIntercellSpacing(new Dimension(8, 0));

		// Inset style for tables that support margins
		if (table instanceof JTableWithMargins) {
			table.putClientProperty("JTable.viewStyle", "inset");
		}
		
		// Stripes are on unless NoStripes is given; the same flag later decides whether a tree
		// table's tree is made non-opaque.
		boolean usingStripes = !options.contains(TableOptions.NoStripes);
		if (usingStripes)
			table.putClientProperty("Quaqua.Table.style", "striped");
		
		boolean customFont = options.contains(TableOptions.CustomFont);
		if (customFont) {
			// ContentTextSize has effect only here, where it switches to the text area font
			// instead of the table font.
			Font font = FontUtils.getFont(options.contains(TableOptions.ContentTextSize) ? "TextArea" : "Table");
			table.setFont(font);
			// Row height is raised, never lowered: with a font height of 14 and a row margin of 1,
			// the padding is max(3, 1) doubled = 6, so the height becomes at least 20.
			table.setRowHeight(Math.max(table.getRowHeight(), FontUtils.getFontHeight(table, font) + (Math.max(3, table.getRowMargin()) << 1)));
			if (table.getTableHeader() != null) {
				table.getTableHeader().setFont(FontUtils.getFont("TableHeader"));
			}
		} else {
			table.setRowHeight(Math.max(table.getRowHeight(), FontUtils.getFontHeight(table, table.getFont()) + (Math.max(3, table.getRowMargin()) << 1)));
		}

		// Installed as the fallback for Object-typed lookups; columns given their own renderer in
		// the loop below don't use it.
		table.setDefaultRenderer(Object.class, new CharlesDefaultTableCellRenderer());
		for (int i = 0; i < table.getColumnCount(); i++) {
			TableColumn tableColumn = table.getColumnModel().getColumn(i);
			
			// Renderers that are not UIResource were set by the caller, so such a column is left
			// untouched; UIResource renderers came from the look and feel and may be replaced.
			if (tableColumn.getHeaderRenderer() != null && !(tableColumn.getHeaderRenderer() instanceof UIResource))
				continue;

			if (tableColumn.getCellRenderer() != null && !(tableColumn.getCellRenderer() instanceof UIResource))
				continue;
			
			// The column class is read from the model, so the view index is converted first; a
			// reordered column still gets the renderer for its data.
			Class colClass = table.getModel().getColumnClass(table.convertColumnIndexToModel(i));
			// Any Number subtype is right aligned, and size and duration columns get their own
			// formatting renderers. Boolean columns only get a centred header and keep their cell
			// renderer.
			if ((Number.class.isAssignableFrom(colClass))) {
				tableColumn.setHeaderRenderer(new HeaderRenderer(SwingConstants.RIGHT));
				tableColumn.setCellRenderer(AlignedTableCellRenderer.rightAligned);
			} else if (colClass == ComparableLong.class) {
				tableColumn.setHeaderRenderer(new HeaderRenderer(SwingConstants.RIGHT));
				tableColumn.setCellRenderer(new SizeTableCellRenderer());
			} else if (colClass == Duration.class) {
				tableColumn.setHeaderRenderer(new HeaderRenderer(SwingConstants.RIGHT));
				tableColumn.setCellRenderer(new DurationTableCellRenderer());
			} else if (colClass == Boolean.class) {
				tableColumn.setHeaderRenderer(new HeaderRenderer(SwingConstants.CENTER));
			}
		}
		
		// For a tree table the embedded tree gets the matching font and is made non-opaque when
		// stripes are on, so it doesn't paint its own background over the table's rows.
		if (table instanceof JTreeTable) {
			JTree tree = ((JTreeTable)table).getTree();
			
			if (customFont) {
				tree.setFont(FontUtils.getFont("Tree"));
			}
			
			if (usingStripes)
				tree.setOpaque(false);
			
			// Provide the table as the component the tree renders its cells for
			((JTreeTable)table).getTree().putClientProperty("Quaqua.Component.cellRendererFor", table);

			// Each call adds another listener, so styling the same tree table twice registers two.
			tree.addMouseListener(new TreePopupListener(tree, table));
		}
	}
	
	/**
	 * Takes a view column index, not a model index.
	 */
	private static TableColumn getColumnAt(JTable table, int column) {
		return table.getColumnModel().getColumn(column);
	}

	public static void enableEditStopOnFocusLost(JTable table) {
		// Swing's JTable reads this client property and stops the active edit when focus moves to
		// another component.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
	}

	/**
	 * Resize all columns to fit their contents.
	 */
	public static void fitColumnWidths(JTable table) {
		// Sum of all columns' preferred widths, later compared with the table's actual width.
		int tableWidth = 0;

		for (int col = 0; col < table.getColumnCount(); col++) {
			// 20 stands in as the header width when the table has no header.
			int headerWidth = 20;
			if (table.getTableHeader() != null) {
				TableCellRenderer renderer = table.getTableHeader().getDefaultRenderer();
				Object value = getColumnAt(table, col).getHeaderValue();
				Component component = renderer.getTableCellRendererComponent(table, value, false, false, 0, 0);
				headerWidth = component.getPreferredSize().width;
			}

			// columnWidth (header plus spacing) is used only as the minimum width of non-numeric
			// columns.
			int columnWidth = headerWidth + table.getIntercellSpacing().width;
			int valueWidth = 0;
			
			TableModel tableModel = table.getModel();
			ColumnSizingModel columnSizingModel = tableModel instanceof ColumnSizingModel ? (ColumnSizingModel)tableModel : null;
			
			int modelIndex = table.convertColumnIndexToModel(col);
			
			// use ColumnSizingModel if it's got ones
			Integer val = columnSizingModel != null ? columnSizingModel.getPreferredWidth(modelIndex) : null;
			// A non-null preferred width from the model replaces all measuring and is not capped
			// at 300.
			if (val != null) {
				valueWidth = val.intValue();
			} else {
				// Take the maximum of the header and a value
				if (table.getTableHeader() != null) {
					// Measuring starts from the header width, so the result is the larger of the
					// header and the cells.
					TableCellRenderer renderer = table.getTableHeader().getDefaultRenderer();
					Object value = getColumnAt(table, col).getHeaderValue();
					Component component = renderer.getTableCellRendererComponent(table, value, false, false, 0, 0);
					valueWidth = component.getPreferredSize().width;
				}
				// compute the width based on cell renderer outputs.
				TableCellRenderer rend = table.getCellRenderer(0, col);
				// Up to the first 100 rows in view order are measured, each mapped to its model
				// row; an empty table measures the renderer with a null value instead. Tree
				// renderers get 4 extra pixels. Example: a header of 40 and a widest cell of 350
				// give min(300, 350) = 300.
				if (columnSizingModel == null || columnSizingModel.measureColumnValues(modelIndex)) {
					int rows = table.getRowCount();
					if (rows > 0) {
						for (int j = 0; j < Math.min(100, rows); j++) {
							Object value = tableModel.getValueAt(table.convertRowIndexToModel(j), modelIndex);
							Component component = rend.getTableCellRendererComponent(table, value, false, false, j, col);
							int width = component.getPreferredSize().width;
							if (component instanceof JTree) {
								width += 4;
							}
							if (width > valueWidth) {
								valueWidth = width;
							}
						}
					} else {
						Component component = rend.getTableCellRendererComponent(table, null, false, false, 0, col);
						int width = component.getPreferredSize().width;
						if (component instanceof JTree) {
							width += 4;
						}
						if (width > valueWidth) {
							valueWidth = width;
						}
					}

					// compute an absolute maximum
					valueWidth = Math.min(300, valueWidth);
				} else {
					// When the model opts out of measuring, one reference value stands for the
					// whole column, and the 300 cap does not apply.
					Object value = columnSizingModel.getReferenceValue(modelIndex);
					Component component = rend.getTableCellRendererComponent(table, value, false, false, 0, col);
					valueWidth = Math.max(component.getPreferredSize().width, valueWidth);
				}
			}

			// Continuing the example, 300 plus the 8-pixel spacing from styleTable gives a
			// preferred width of 308.
			valueWidth += table.getIntercellSpacing().width;
			
			TableColumn column = getColumnAt(table, col);
			column.setPreferredWidth(valueWidth);
			
			// Numeric, size, duration, boolean and date columns keep their value width as minimum; others their header width
			Class colClass = table.getModel().getColumnClass(table.convertColumnIndexToModel(col));
			// Numeric, size, duration, boolean and date columns may not shrink below their content
			// width; other columns may shrink down to their header width.
			if (Number.class.isAssignableFrom(colClass) || colClass == ComparableLong.class || colClass == Duration.class || colClass == Boolean.class || colClass == Date.class) {
				column.setMinWidth(valueWidth);
			} else {
				column.setMinWidth(columnWidth);
			}
			
			tableWidth += column.getPreferredWidth();
		}

		// Grow weights come from the model when it is a ColumnSizingModel; otherwise String
		// columns weigh 1 and all others 0.
		float[] weights = new float[table.getColumnCount()];
		int[] columns = new int[weights.length];

		for (int i = 0; i < table.getColumnCount(); i++) {
			columns[i] = i;
			TableModel tableModel = table.getModel();
			if (tableModel instanceof ColumnSizingModel) {
				weights[i] = ((ColumnSizingModel)tableModel).getGrowWeight(table.convertColumnIndexToModel(i));
			} else {
				weights[i] = tableModel.getColumnClass(table.convertColumnIndexToModel(i)) == String.class ? 1 : 0; 
			}
		}

	    // compute a recommended new width based on attainable ideal size
	    int setWidth = tableWidth;
	    int actualWidth = table.getWidth();
	    // A width of 0 means the table has not been laid out yet. The preferred and minimum widths
	    // set above still stand, but nothing is redistributed.
	    if (actualWidth == 0) {
	    	// not visible
	    	return;
	    }
	    int difference = actualWidth - setWidth; // positive if table grew, negative if shrank

	    float totalWeight = 0.0f;
	    for (int i = 0; i < weights.length; i++)
	      totalWeight += weights[i];
	    
	    for (int i = 0; i < columns.length; i++) {
	      // Each column gets the difference times its share of the total weight, rounded down.
	      // Example: with an actual width of 800, a preferred total of 600 and three String
	      // columns, each gets floor(200/3) = 66 and the remaining 2 pixels go nowhere. If every
	      // weight is 0, 0/0 is NaN, which casts to 0, so nothing changes.
	      int modify = (int)Math.floor(difference * weights[i] / totalWeight);
	      TableColumn col = getColumnAt(table, columns[i]);
	      col.setPreferredWidth(col.getPreferredWidth() + modify);
	    }
	}
	
	
	// Returns true if all cell editors are able to stop.
	public static boolean stopAllCellEditing(Container c) {
		// A table ends the descent: its own children are not searched, and only its current
		// editor, if any, is asked to stop.
		if (c instanceof JTable) {
			JTable table = (JTable)c;
			if (table.getCellEditor() != null) {
				return table.getCellEditor().stopCellEditing();
			}
			
			return true;
		}
		
		boolean isStopped = true;
		
		// Every child is visited even after one fails, so all editors get a stop request before
		// false is returned.
		for (Component comp : c.getComponents()) {
			if (comp instanceof Container) {
				if (!stopAllCellEditing((Container)comp)) {
					isStopped = false;
				}
			}
		}
		
		return isStopped;
	}

	public TableUtils(ParentHolder parentModel, HttpContext httpContext) {
		this.parentModel = parentModel;
		this.httpContext = httpContext;
	}

	public final ParentHolder getParentModel() {
		return parentModel;
	}

	public final HttpContext getHttpContext() {
		return httpContext;
	}
	
}
