/*
 * Table cell renderer that adds an icon to text cells containing a slash, taking them as MIME
 * types. It uses the icon mapped for that type or, failing that, a generic one.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.MimeTypes;
import com.xk72.charles.gui.utils.IconLoader;
import com.xk72.charles.gui.lib.table.CharlesDefaultTableCellRenderer;

import java.awt.Component;

import javax.swing.JTable;

public class MimeTypeTableCellRenderer extends CharlesDefaultTableCellRenderer {
    public MimeTypeTableCellRenderer() {
        super();
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The base renderer sets text and colours first; only the icon is decided here.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof String) {
            String v = (String)value;
            if (v.indexOf('/') != -1) {
                String iconName = MimeTypes.iconNameFor(v);
                if (iconName != null) {
                    setIcon(IconLoader.getIcon(iconName, table));
                } else {
                    setIcon(IconLoader.getIcon("generic", table));
                }
            } else {
                // Icons are cleared explicitly because the same component is stamped onto every
                // cell and would otherwise keep the previous cell's icon.
                setIcon(null);
            }
        } else {
            setIcon(null);
        }
        return this;
    }
}
