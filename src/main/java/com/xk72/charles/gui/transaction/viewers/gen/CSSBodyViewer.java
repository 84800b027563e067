/*
 * Shows text/css bodies, pretty-printed by CSSFormatter, through the SyntaxTextViewer delegate
 * that DelegatingBodyViewer holds.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.syntax.SyntaxTextViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.model.Transaction;
import com.xk72.util.format.FormatterException;
import com.xk72.util.format.CSSFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSSBodyViewer
    extends DelegatingBodyViewer {

  private static final Logger logger = LoggerFactory.getLogger("com.xk72.charles.gui.transaction.viewers.gen.CSSBodyViewer");

  public CSSBodyViewer() {
    this(false);
  }

  /**
   * The editable flag goes to the delegate. The public constructor always builds it read-only.
   */
  protected CSSBodyViewer(boolean editable) {
    super(new SyntaxTextViewer(editable));
  }

  @Override
  public final ViewerContentType getViewerContentType() {
    return ViewerContentType.CSS;
  }

  @Override
  public final String getTitle() {
    return "CSS";
  }

  @Override
  public final boolean canView(Transaction transaction, int flags) {
    String mime = AbstractTransactionViewer.getContentMimeType(transaction, flags);
    // The comparison is exact: only a mime type equal to "text/css", on a transaction that has a
    // body, qualifies.
    return mime != null && mime.equals("text/css") && hasBody(transaction, flags);
  }

  @Override
  protected ViewContent createViewer(Transaction transaction, int flags) {
    String css = getDecodedText(transaction, flags);
    // With no decoded text there is no view, and null is returned.
    if (css != null) {
      try {
        // If formatting throws, a warning is logged and the unformatted text is shown, because css
        // keeps its earlier value.
        css = CSSFormatter.format(css);
      } catch (FormatterException e) {
        logger.warn("Failed to format CSS", e);
      }
      return createTextViewer(css, "text/css");
    } else {
      return null;
    }
  }
}
