/*
 * Number format that writes values as rates through the size formatter; it serves the rate axis,
 * its tick units and the flow tool tips. Parsing is not supported.
 */
package com.xk72.charles.gui.transaction.chart;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

import com.xk72.charles.lib.SizeFormatter;

class RateNumberFormat extends NumberFormat {
    final SizeFormatter formatter;

    RateNumberFormat(SizeFormatter _formatter) {
        super();
        formatter = _formatter;
    }

    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        String value = formatter.formatRate(Math.abs((float)number));
        // Drops a ".00" that follows three digits or 32, 64 or 96 and precedes a space, so "512.00
        // " becomes "512 ".
        value = value.replaceFirst("(([0-9][0-9][0-9])|(32)|(64)|(96))\\.00[ ]", "$1 ");
        // The sign is added here because the formatter receives only the absolute value.
        if (number < 0) value = "-" + value;
        return toAppendTo.append(value);
    }

    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        return format((double)number, toAppendTo, pos);
    }

    public Number parse(String source, ParsePosition parsePosition) {
        throw new UnsupportedOperationException();
    }
}
