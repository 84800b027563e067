/*
 * Builds Swing form pieces: wrapping, read-only text areas with an optional fixed width and
 * smaller or monospaced fonts, MigLayout managers with preset constraints, bold labels, titled
 * borders and separators. Each text area goes through applyDefaults. The font overrides only
 * change look-and-feel fonts (FontUIResource), so a font set explicitly in code is kept as given.
 * Separately, each instance is a named part whose bytes are the UTF-8 encoded name joined with a
 * value.
 */
package com.xk72.charles.gui.utils;

import com.xk72.charles.lib.EncodedPart;
import com.xk72.proxy.lib.CharsetUtils;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.FontUIResource;

import net.miginfocom.swing.MigLayout;

public final class FormUtils implements EncodedPart {
  private String name;
  private byte[] data;
  
  public static TitledBorder titledBorder(String title) {
    return new TitledBorder(title);
  }

  public static JLabel boldLabel(String text) {
    JLabel label = new JLabel(text);
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    return label;
  }

  public static JTextArea textArea(String text) {
    return textArea(text, 500);
  }

  public static JTextArea textArea(String text, int width) {
    return applyDefaults(new MyJTextArea(text, width));
  }

  public static JTextArea monospaceTextArea(String text) {
    // Keeps the style and size and swaps only the family; a preferred width of 0 means the area
    // keeps its natural width.
    return applyDefaults(new MyJTextArea(text) {
      public void setFont(Font font) {
        if (font instanceof FontUIResource) {
          super.setFont(new FontUIResource("Monospaced", font.getStyle(), font.getSize()));
        } else {
          super.setFont(font);
        }

      }
    });
  }

  public static JTextArea smallTextArea(String text) {
    return smallTextArea(text, 400);
  }

  public static JTextArea smallTextArea(String text, int width) {
    return applyDefaults(new MyJTextArea(text, width) {
      public void setFont(Font font) {
        if (font instanceof FontUIResource) {
          // Example: a 13-point look-and-feel font becomes round(10.4) = 10 points.
          super.setFont(new FontUIResource(font.getFamily(), font.getStyle(), (int)Math.round(font.getSize() * 0.8D)));
        } else {
          super.setFont(font);
        }

      }
    });
  }

  public static JTextArea smallMonospaceTextArea(String text) {
    return applyDefaults(new MyJTextArea(text) {
      public void setFont(Font font) {
        if (font instanceof FontUIResource) {
          super.setFont(new FontUIResource("Monospaced", font.getStyle(), (int)Math.round(font.getSize() * 0.8D)));
        } else {
          super.setFont(font);
        }

      }
    });
  }

  /**
   * A null background plus setOpaque(false) lets the parent show through, so the area reads like a
   * label; because it is not focusable, it is skipped in keyboard traversal.
   */
  private static JTextArea applyDefaults(JTextArea area) {
    area.setWrapStyleWord(true);
    area.setLineWrap(true);
    area.setEditable(false);
    area.setFocusable(false);
    area.setBackground(null);
    area.setOpaque(false);
    return area;
  }

  public static LayoutManager defaultLayout() {
    return createLayout(null, null, false, false);
  }

  public static LayoutManager insetLayout() {
    // Insets come from UIUtils.getDefaultPadding() and are put after "ins ".
    return createLayout("ins " + UIUtils.getDefaultPadding(), null, false, false);
  }

  public static LayoutManager dialogLayout() {
    return new MigLayout("wrap, fill, ins dialog", "[fill]");
  }

  public static LayoutManager wideLayout() {
    return fixedWidthLayout(500);
  }

  public static LayoutManager mediumLayout() {
    return fixedWidthLayout(400);
  }

  public static LayoutManager fixedWidthLayout(int width) {
    // The column width is in MigLayout logical pixels ("lp"), so it scales with MigLayout's screen
    // scaling.
    return new MigLayout("wrap, fillx, ins 0", "[" + width + "lp, fill]");
  }

  public static LayoutManager columnLayout(String columnConstraints, boolean related, boolean fillY) {
    return createLayout("ins 0", columnConstraints, related, fillY);
  }

  public static LayoutManager compactLayout() {
    return createLayout("ins 0 n 0 n", null, false, false);
  }

  public static LayoutManager createLayout(String layoutConstraints, String columnConstraints, boolean related, boolean fillY) {
    // Example: createLayout("ins 0", "200", true, false) gives layout "wrap,fillx,ins 0", columns
    // "[200,fill,grow]" and rows "[fill]r", which means related gaps between rows; with related
    // false the gap is "u" (unrelated).
    return new MigLayout("wrap,fillx" + (fillY ? ",filly" : "") + (layoutConstraints != null ? "," + layoutConstraints : ""), "[" + (columnConstraints != null ? columnConstraints + "," : "") + "fill,grow]", "[fill]" + (related ? "r" : "u"));
  }

  public static LayoutManager formLayout() {
    return formLayout(null);
  }

  public static LayoutManager formLayout(String layoutConstraints) {
    // Two columns, the first carrying MigLayout's label constraint; wrap sends each label and
    // field pair onto its own row.
    return new MigLayout("wrap,ins 0,align center" + (layoutConstraints != null ? "," + layoutConstraints : ""), "[label][]");
  }

  public static void addSeparator(JPanel panel) {
    // The separator spans every column and grows only horizontally, with unrelated gaps above and
    // below it.
    panel.add(new JSeparator(), "span, growx, growy 0, gapy u u");
  }

  public FormUtils(String name, String value) {
    super();
    this.name = name;
    // The bytes are computed once, so every call to getEncodedBytes returns the same array.
    this.data = CharsetUtils.joinNameValue(CharsetUtils.encode(name, "UTF-8"), value);
  }

  public final String getPartName() {
    return this.name;
  }

  public final byte[] getEncodedBytes() {
    return this.data;
  }

  /**
   * Reports the height that the wrapped text needs at preferredWidth, and reports that width
   * itself when it is positive.
   */
  static class MyJTextArea extends JTextArea {
    private final int preferredWidth;

    MyJTextArea(String text) {
      this(text, 0);
    }

    MyJTextArea(String text, int preferredWidth) {
      super(text);
      this.preferredWidth = preferredWidth;
    }

    public Dimension getPreferredSize() {
      this.setMinimumSize(null);
      Dimension size = this.getSize();
      boolean resized = false;
      // temporarily lay out at the fixed width so the wrapped height is computed for it
      if (this.preferredWidth > 0 && size.width != this.preferredWidth) {
        // With line wrap on, JTextArea computes its preferred height from its current width, so
        // the width is set before asking super.
        this.setSize(this.preferredWidth, 0);
        resized = true;
      }

      Dimension preferredSize = super.getPreferredSize();
      // The minimum width is preferredWidth, or 100 when none is set, and the minimum height
      // equals the wrapped height, so a layout cannot squash the text.
      this.setMinimumSize(new Dimension(this.preferredWidth > 0 ? this.preferredWidth : 100, preferredSize.height));
      if (resized) {
        // The original size is restored so this measuring step does not change the live layout.
        this.setSize(size);
      }

      return new Dimension(this.preferredWidth > 0 ? this.preferredWidth : preferredSize.width, preferredSize.height);
    }
  }
}
