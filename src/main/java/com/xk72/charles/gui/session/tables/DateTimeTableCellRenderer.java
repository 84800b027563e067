package com.xk72.charles.gui.session.tables;

import com.xk72.charles.gui.lib.table.CharlesDefaultTableCellRenderer;
import com.xk72.charles.gui.utils.TableDisplay;
import com.xk72.charles.lib.DisplayFormatter;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class DateTimeTableCellRenderer extends CharlesDefaultTableCellRenderer {
   private final DisplayFormatter formatter = new com.xk72.charles.lib.DefaultDisplayFormatter();
   private Date currentValue;

   @Override
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      // currentValue is the Date of the cell painted last, and null for a non-Date cell, so an
      // empty cell has no tooltip.
      if (value instanceof Date) {
         setText(formatter.formatTimeOfDay((Date) value));
         setHorizontalAlignment(SwingConstants.RIGHT);
         TableDisplay.disableKerning(this);
         currentValue = (Date) value;
      } else {
         setText(null);
         currentValue = null;
      }
      return this;
   }

   @Override
   public String getToolTipText(MouseEvent aEvent) {
      if (currentValue != null) {
         // The tooltip uses the formatter's other method, while the cell text above uses formatTimeOfDay.
         return formatter.formatDateTime(currentValue);
      }
      return null;
   }
}
