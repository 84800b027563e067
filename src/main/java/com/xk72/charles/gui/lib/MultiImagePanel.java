/*
 * Paints a vertical stack of images on white, each under a caption giving its pixel size, and
 * reports a preferred size that fits the whole stack.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.utils.FontUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.util.List;

import javax.swing.JPanel;

public class MultiImagePanel extends JPanel {

	private List<? extends Image> images;
	private final Font font;

	public MultiImagePanel() {
		this.setBackground(Color.white);

		font = FontUtils.getFont("Label");
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);

		if (images != null) {
			g.setFont(font);

			int y = 0;
			// ys is the caption band height, font size plus 10, and each image is drawn that far
			// below the top of its block.
			int ys = font.getSize() + 10;

			for (Image image : images) {
				int w = image.getWidth(null);
				int h = image.getHeight(null);
				// Image sizes are -1 while not yet known, so no caption is drawn then.
				if (w >= 0 && h >= 0) {
					g.drawString(w + " \u00D7 " + h, 0, y + font.getSize() + 3);
				}
				g.drawImage(image, 0, y + ys, this);
				// Each block moves down by image height, caption band and a 10-pixel gap; for
				// example font 12 and height 100 gives 100 + 22 + 10 = 132.
				y += h + ys + 10;
			}
		}
	}

	public boolean hasImages() {
		return images != null && !images.isEmpty();
	}

	public void setImages(List<? extends Image> images) {
		this.images = images;
		repaint();
	}

	public void clearImages() {
		images = null;
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		if (images != null) {
			int width = 0;
			int height = 0;

			for (Image image : images) {
				// Matches the block height used in paint: image height plus font size plus two
				// 10-pixel steps.
				height += image.getHeight(null) + font.getSize() + 10 + 10;
				width = Math.max(width, image.getWidth(null));
			}

			return new Dimension(width, height);
		} else {
			return super.getPreferredSize();
		}
	}

}
