/*
 * Shows the headers followed by the decoded body as one plain-text block in a single reused
 * read-only text area. Either part on its own is enough. With neither, canView returns false, and
 * an empty result makes createViewer return null. Line wrapping is read from the user-interface
 * configuration each time a view is created.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.BetterTextArea;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionTabViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.utils.UIUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.lib.ContentTypes;

import java.awt.event.MouseListener;

public final class RawBodyViewer
    extends AbstractTransactionTabViewer {

  private final BetterTextArea textArea = new BetterTextArea();

  public RawBodyViewer() {
    textArea.setEditable(false);
    UIUtils.styleTextComponent(textArea, true);
  }

  @Override
  public final String getTitle() {
    return "Raw";
  }

  @Override
  public final void clearView() {
    super.clearView();
    textArea.setText("");
  }

  @Override
  public final ViewContent createViewer(Transaction transaction, int i) {
    // Headers come first and the body follows directly. Any separator comes from
    // fields.toString(), not from this method.
    StringBuffer sb = new StringBuffer();

    Fields fields = AbstractTransactionViewer.getHeaderFields(transaction, i);
    if (fields != null) {
      sb.append(fields.toString());
    }
    // With headers present, the body is decoded in the charset those fields give. Without
    // them, the bytes are decoded with the platform default charset.
    byte[] bytes = getDecodedBody(transaction, i);
    if (bytes != null) {
      if (fields != null) {
        // The charset is taken from the header fields by ContentTypes.getCharset before the body
        // is decoded.
        sb.append(ContentTypes.decodeText(ContentTypes.getCharset(fields), bytes));
      } else {
        sb.append(new String(bytes));
      }
    }
    // An empty result, such as no headers and an empty body array, gives no view.
    if (sb.length() > 0) {
      UserInterfaceConfiguration uiConfig = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
      // Read on every call, so a changed wrap setting applies to the next view.
      textArea.setLineWrap(uiConfig.isLineWrap());
      textArea.setText(sb.toString());
      return new ViewContent(textArea);
    } else {
      return null;
    }
  }

  @Override
  public final boolean canView(Transaction transaction, int i) {
    // Offered when either the header fields or the decoded body exists.
    if (AbstractTransactionViewer.getHeaderFields(transaction, i) == null && getDecodedBody(transaction, i) == null) {
      return false;
    }
    return true;
  }

  @Override
  public final void addListener(MouseListener mouseListener) {
    // The listener is registered with the superclass and with the text area.
    super.addListener(mouseListener);
    textArea.addMouseListener(mouseListener);
  }

  @Override
  public final int getPriority() {
    return 0;
  }
}
