/*
 * Shows the decoded body of a request or response as hex and ASCII. Any transaction with a body
 * qualifies, and one reused pane that never scrolls itself holds the bytes; clearView empties it.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.lib.HexAsciiTextPane;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionTabViewer;
import com.xk72.charles.gui.utils.UIUtils;
import com.xk72.charles.model.Transaction;

import java.awt.Rectangle;
import java.awt.event.MouseListener;

public class HexBodyViewer
    extends AbstractTransactionTabViewer {

  /**
   * Built once per viewer. createViewer replaces its bytes each time.
   */
  private final HexAsciiTextPane textPane = new NonScrollingHexPane(this);

  public HexBodyViewer() {
    textPane.setEditable(false);
    textPane.setLineWrap(false);
    UIUtils.styleTextComponent(textPane, true);
  }

  @Override
  public final String getTitle() {
    return "Hex";
  }

  @Override
  public final void clearView() {
    super.clearView();
    textPane.setText("");
  }

  @Override
  public final boolean canView(Transaction transaction, int flags) {
    // Offered whenever a body exists, whatever its content type.
    return hasBody(transaction, flags);
  }

  @Override
  public final ViewContent createViewer(Transaction transaction, int flags) {
    byte[] bytes;
    // Unlike CompressedBodyViewer, this reads the decoded body. A null result means no view.
    if ((bytes = getDecodedBody(transaction, flags)) != null) {
      textPane.setBytes(bytes);
      return new ViewContent(textPane);
    } else {
      return null;
    }
  }

  @Override
  public final void addListener(MouseListener mouseListener) {
    // Listeners go on the pane, which is shared by every view this viewer creates.
    textPane.addMouseListener(mouseListener);
  }

  @Override
  public final int getPriority() {
    return 0;
  }

  /**
   * Its scrollRectToVisible does nothing, so requests to bring a region into view leave the scroll
   * position unchanged.
   */
  static class NonScrollingHexPane extends HexAsciiTextPane {

    final HexBodyViewer owner;

    NonScrollingHexPane(HexBodyViewer owner) {
      super();

      this.owner = owner;
    }

    @Override
    public void scrollRectToVisible(Rectangle rect) {
      /* intentionally empty: the pane never scrolls itself */
    }

  }
}
