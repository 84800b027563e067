package com.xk72.charles.gui.transaction.chart;

import java.text.NumberFormat;

import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;

/**
 * Tick steps of a byte-rate axis on byte boundaries: 1, 2, 4, 8, 16, 32, 64, 96, 128, 256, 384,
 * 512 and 768 of bytes, KB, MB and GB per second.
 */
class ByteTickUnits extends TickUnits {

    private static final int[] STEPS = { 1, 2, 4, 8, 16, 32, 64, 96, 128, 256, 384, 512, 768 };

    ByteTickUnits(NumberFormat format) {
        // Units 1, 1024, 1048576 and 1073741824; the loop stops once unit passes 2^30.
        for (long unit = 1; unit <= 1L << 30; unit <<= 10) {
            for (int step : STEPS) {
                // A long product: 4 units of 13 steps give 52 tick units, the largest 768 × 2^30.
                add(new NumberTickUnit(step * unit, format));
            }
        }
    }
}
