/*
 * Chart that draws a caller-supplied legend over its top-right corner after the normal drawing,
 * instead of having the chart lay out a legend beside the plot. The legend passed in is the one
 * both drawn and returned by getLegend, so restyling it through getLegend changes what is drawn.
 */
package com.xk72.charles.gui.transaction.chart;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.block.LengthConstraintType;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.ui.Size2D;
import org.jfree.data.Range;

class LegendOnRightChart extends JFreeChart {
    final LegendTitle legend;

    LegendOnRightChart(String title, Font titleFont, Plot plot, boolean createLegend, LegendTitle legend) {
        super(title, titleFont, plot, createLegend);
        this.legend = legend;
    }

    public void draw(Graphics2D g2, Rectangle2D chartArea, Point2D anchor, ChartRenderingInfo info) {
        super.draw(g2, chartArea, anchor, info);

        double width = chartArea.getWidth();
        double height = chartArea.getHeight();

        // Nothing is drawn when the area has zero or negative size, which would make the
        // arrangement ranges invalid.
        if (!(width <= 0.0 || height <= 0.0)) {
            RectangleConstraint constraint = new RectangleConstraint(width,
                    new Range(0.0, width), LengthConstraintType.RANGE, height, new Range(0.0,
                    height), LengthConstraintType.RANGE);

            // The legend may take any size up to the full chart area.
            Size2D size = legend.arrange(g2, constraint);

            // The right edge minus the legend width and a 10 unit margin: a width of 800 and a
            // legend width of 120 place the legend at x 670, and it sits 10 units down.
            double positionX = chartArea.getWidth() - (size.width + 10);
            double positionY = 10.0;

            legend.draw(g2, new Rectangle2D.Double(positionX, positionY, size.width, size.height));
        }
    }

    public LegendTitle getLegend() {
        return legend;
    }
}
