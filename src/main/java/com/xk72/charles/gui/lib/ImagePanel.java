package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.utils.FontUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * One image with its size above it, or a message when the image data can't be read.
 */
public class ImagePanel extends JPanel {

    private Image image;
    private String message;
    private final Font font = FontUtils.getFont("Label");

    public ImagePanel() {
        setBackground(Color.white);
    }

    public void setImage(Image image) {
        this.image = image;
        // A null image shows "No image" instead.
        this.message = image == null ? "No image" : null;
        revalidate();
        repaint();
    }

    /**
     * Decodes the bytes with the image readers of ImageIO; data none of them reads shows a message.
     */
    public void setImage(byte[] bytes) {
        Image decoded = null;
        try {
            // ImageIO.read gives null when no reader knows the format. An exception also leaves
            // decoded null.
            decoded = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            // shown as the message below
        }
        setImage(decoded);
        if (decoded == null) {
            // This must come after setImage, which sets its own message; the repaint it asked for
            // happens later and shows this message.
            message = "The image data could not be read (" + bytes.length + " bytes)";
        }
    }

    /**
     * The message shown instead of an image, or null.
     */
    public String getMessage() {
        return message;
    }

    public Image getImage() {
        return image;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setFont(font);
        g.setColor(getForeground());
        if (image != null) {
            // The size text sits on a baseline 3 pixels below the font size; the image starts 10
            // pixels below it.
            g.drawString(image.getWidth(null) + " \u00D7 " + image.getHeight(null), 0, font.getSize() + 3);
            g.drawImage(image, 0, font.getSize() + 10, this);
        } else if (message != null) {
            g.drawString(message, 0, font.getSize() + 3);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // Matches the image offset used in paintComponent.
        int labelHeight = font.getSize() + 10;
        if (image != null) {
            // The panel is at least 60 wide, so a tiny image still leaves room for its size text.
            return new Dimension(Math.max(image.getWidth(null), 60), image.getHeight(null) + labelHeight);
        }
        return new Dimension(message != null ? getFontMetrics(font).stringWidth(message) : 0, labelHeight);
    }
}
