/*
 * Shows a request or response body as hex and ASCII while it is still content-encoded, that is,
 * before decoding. Bit 1 of the flags chooses the request over the response in both canView and
 * createViewer. A single pane is built per viewer and reused for every view, and clearView empties
 * it.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionTabViewer;
import com.xk72.charles.gui.utils.UIUtils;
import com.xk72.charles.model.Transaction;

import java.awt.Rectangle;
import java.awt.event.MouseListener;

public class CompressedBodyViewer
    extends AbstractTransactionTabViewer {

  /**
   * Created once. Each createViewer replaces its bytes and returns the same pane.
   */
  private final HexAsciiTextPane textPane = new NonScrollingHexPane(this);

  public CompressedBodyViewer() {
    textPane.setEditable(false);
    textPane.setLineWrap(false);
    UIUtils.styleTextComponent(textPane, true);
  }

  @Override
  public final String getTitle() {
    return "Compressed";
  }

  @Override
  public final void clearView() {
    super.clearView();
    textPane.setText("");
  }

  @Override
  public final boolean canView(Transaction transaction, int i) {
    if (!hasBody(transaction, i)) {
      return false;
    }
    // With flags 1 the request is checked; with flags 2, bit 1 is clear, so the response is
    // checked.
    if ((i & 1) != 0) {
      // Only true when an encoding is recorded and the body has not been decoded, so the
      // compressed bytes are what would be shown.
      return transaction.getRequestContentEncoding() != null && !transaction.isRequestBodyDecoded();
    } else {
      return transaction.getResponseContentEncoding() != null && !transaction.isResponseBodyDecoded();
    }
  }

  @Override
  public final ViewContent createViewer(Transaction transaction, int i) {
    byte[] bytes;
    if ((i & 1) != 0) {
      // The raw body is read here rather than getDecodedBody, so the bytes shown are still
      // encoded.
      bytes = transaction.getRequestBody();
    } else {
      bytes = transaction.getResponseBody();
    }
    if (bytes != null) {
      textPane.setBytes(bytes);
      return new ViewContent(textPane);
    } else {
      return null;
    }
  }

  @Override
  public final void addListener(MouseListener mouseListener) {
    // Listeners are added to the pane itself, which outlives each view.
    textPane.addMouseListener(mouseListener);
  }

  @Override
  public final int getPriority() {
    return 0;
  }

  /**
   * The compressed viewer's hex pane, which never scrolls itself, like the hex viewer's.
   */
  static class NonScrollingHexPane extends HexAsciiTextPane {

    final CompressedBodyViewer owner;

    NonScrollingHexPane(CompressedBodyViewer owner) {
      this.owner = owner;
    }

    /**
     * With an empty body, any request to bring a rectangle into view is ignored and the
     * surrounding scroll position stays where it was.
     */
    @Override
    public void scrollRectToVisible(Rectangle rect) {
      /* intentionally empty: the pane never scrolls itself */
    }
  }
}
