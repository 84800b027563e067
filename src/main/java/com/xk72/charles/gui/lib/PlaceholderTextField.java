/*
 * Text field that draws placeholder text in the disabled-text colour whenever it holds no text.
 */
package com.xk72.charles.gui.lib;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JTextField;
import javax.swing.text.Document;

public class PlaceholderTextField extends JTextField {

	private String placeholder;

	public PlaceholderTextField(Document doc, String text, int columns) {
		super(doc, text, columns);
	}

	public PlaceholderTextField() {
	}

	public PlaceholderTextField(String text) {
		super(text);
	}

	public PlaceholderTextField(int columns) {
		super(columns);
	}

	public PlaceholderTextField(String text, int columns) {
		super(text, columns);
	}

	@Override
	protected void paintComponent(Graphics pG) {
		super.paintComponent(pG);

		// Nothing is drawn when the placeholder is null or empty or the field has text; the normal
		// painting above has already happened.
		if (placeholder == null || placeholder.length() == 0 || getText().length() > 0) {
			return;
		}

		final Graphics2D g = (Graphics2D) pG;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(getDisabledTextColor());

		// getBaseline returns -1 when the look and feel gives no baseline, and the max ascent then
		// places the text just below the top edge.
		int yo = getBaseline(getWidth(), getHeight());
		if (yo == -1) {
			yo = g.getFontMetrics().getMaxAscent();
		}

		// The left inset lines the hint up with where typed text begins.
		g.drawString(this.placeholder, getInsets().left, yo);
	}

	public String getPlaceholder() {
		return this.placeholder;
	}

	public void setPlaceholder(final String s) {
		// No repaint is requested here, so a new placeholder appears at the next paint.
		this.placeholder = s;
	}
}
