/*
 * Chart panel whose tool tip lookup accepts a near miss. If the mouse is inside an entity that has
 * a tool tip, that tip is returned; otherwise the tip of the closest such entity within 10 units
 * of the pointer is used. The mouse point is first converted into chart drawing coordinates, so
 * the test matches the rendered entity areas.
 */
package com.xk72.charles.gui.transaction.chart;

import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;

class ToolTipChartPanel extends ChartPanel {
    final FlowChartPanel owner;

    ToolTipChartPanel(FlowChartPanel _owner, JFreeChart chart,
                      int width, int height,
                      int minDrawWidth, int minDrawHeight,
                      int maxDrawWidth, int maxDrawHeight,
                      boolean useBuffer,
                      boolean properties, boolean save, boolean print, boolean zoom, boolean tooltips) {
        super(chart, width, height, minDrawWidth, minDrawHeight,
                maxDrawWidth, maxDrawHeight,
                useBuffer, properties, save, print, zoom, tooltips);
        owner = _owner;
    }

    public String getToolTipText(MouseEvent event) {
        String retVal = null;

        ChartRenderingInfo info = getChartRenderingInfo();

        if (info != null) {
            EntityCollection entities = info.getEntityCollection();

            if (entities != null) {
                ChartEntity ce;
                double minDist = Double.MAX_VALUE;
                Rectangle b;

                Insets insets = getInsets();
                // Subtracting the insets and dividing by the panel's scale maps the pointer into
                // the coordinate space in which the entity areas were recorded when the chart was
                // scaled to fit.
                int mouseX = (int) ((event.getX() - insets.left) / this.getScaleX());
                int mouseY = (int) ((event.getY() - insets.top) / this.getScaleY());

                for (Iterator iterator = entities.iterator(); iterator.hasNext(); ) {
                    ce = (ChartEntity) iterator.next();
                    String tt = ce.getToolTipText();

                    if (tt != null) {
                        // A containing entity wins at once, in iteration order, even if a later
                        // entity also contains the point.
                        if (ce.getArea().contains(mouseX, mouseY)) {
                            return tt;
                        }

                        b = ce.getArea().getBounds();
                        int dx;
                        // dx is the horizontal gap to the bounding box and is 0 when the pointer
                        // lies within the box's horizontal span; dy below works the same way
                        // vertically.
                        if (mouseX < b.x) {
                            dx = b.x - mouseX;
                        } else {
                            if (mouseX > b.x + b.width) {
                                dx = mouseX - b.x - b.width;
                            } else {
                                dx = 0;
                            }
                        }

                        int dy;
                        if (mouseY < b.y) {
                            dy = b.y - mouseY;
                        } else {
                            if (mouseY > b.y + b.height) {
                                dy = mouseY - b.y - b.height;
                            } else {
                                dy = 0;
                            }
                        }

                        // A pointer at (50, 50) and a box spanning x 55 to 65 and y 40 to 60 give
                        // dx 5 and dy 0, a distance of 5, which is inside the 10 unit limit.
                        double dist = Math.sqrt(dx * dx + dy * dy);
                        if (dist < 10) {
                            // The strict comparison keeps the earlier entity when two are equally
                            // close.
                            if (dist < minDist) {
                                minDist = dist;
                                retVal = tt;
                            }
                        }
                    }
                }
            }
        }

        // Null when no entity with a tool tip contains the pointer or lies within 10 units of it,
        // in which case Swing shows no tool tip.
        return retVal;
    }
}
