/*
 * Shows text/html bodies, pretty-printed by a shared HtmlFormatter, through the SyntaxTextViewer
 * delegate held by DelegatingBodyViewer.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.syntax.SyntaxTextViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.model.Transaction;
import com.xk72.util.format.FormatterException;
import com.xk72.util.format.HtmlFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HtmlBodyViewer
    extends DelegatingBodyViewer {

  private static final Logger logger = LoggerFactory.getLogger("com.xk72.charles.gui.transaction.viewers.gen.HtmlBodyViewer");
  /**
   * Static, so one formatter instance serves every HtmlBodyViewer.
   */
  private static final HtmlFormatter formatter = new HtmlFormatter();

  public HtmlBodyViewer() {
    this(false);
  }

  protected HtmlBodyViewer(boolean editable) {
    super(new SyntaxTextViewer(editable));
  }

  @Override
  public final String getTitle() {
    return "HTML";
  }

  @Override
  public final ViewerContentType getViewerContentType() {
    return ViewerContentType.HTML;
  }

  @Override
  protected ViewContent createViewer(Transaction transaction, int i) {
    String html = getDecodedText(transaction, i);
    // Without decoded text there is no view.
    if (html == null) {
      return null;
    }

    try {
      // If formatting throws, a warning is logged and the original text is shown unchanged.
      html = formatter.format(html);
    } catch (FormatterException e) {
      logger.warn("Failed to format HTML", e);
    }
    return createTextViewer(html, "text/html");
  }

  @Override
  public final boolean canView(Transaction transaction, int i) {
    String mimeType = AbstractTransactionViewer.getContentMimeType(transaction, i);
    // The comparison is exact: the mime type must equal "text/html" and a body must exist.
    return (mimeType != null) && mimeType.equals("text/html") && hasBody(transaction, i);
  }
}
