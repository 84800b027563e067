/*
 * Number format for the flow chart's time axis that passes tick values to the size formatter's
 * tick formatting. Parsing is not supported.
 */
package com.xk72.charles.gui.transaction.chart;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

import com.xk72.charles.lib.SizeFormatter;

class TickNumberFormat extends NumberFormat {
    final SizeFormatter formatter;

    TickNumberFormat(SizeFormatter _formatter) {
        super();
        this.formatter = _formatter;
    }

    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        // Doubles are truncated toward zero before formatting, so 2.9 is formatted as 2.
        return toAppendTo.append(formatter.formatTick((long) number));
    }

    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        return toAppendTo.append(formatter.formatTick(number));
    }

    public Number parse(String source, ParsePosition parsePosition) {
        throw new UnsupportedOperationException();
    }
}
