/*
 * Serves as the base for body viewers that hand their text to a SyntaxViewer delegate. A subclass
 * builds the text and calls createTextViewer, which returns whatever view content the delegate
 * gives back. clearView resets the delegate with null content. Hit selection is posted to the
 * Swing event thread through HitRunnable, which reads the delegate field when it runs. Mouse
 * listeners go on the delegate's component.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.syntax.SyntaxViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;

import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;

public abstract class DelegatingBodyViewer
    extends com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionTabViewer {

  /**
   * Protected and not final. HitRunnable reads this field at run time, so whatever delegate is set
   * then is the one used.
   */
  protected SyntaxViewer delegate;

  public DelegatingBodyViewer(SyntaxViewer delegate) {
    this.delegate = delegate;
  }

  @Override
  public final void clearView() {
    super.clearView();
    // Null text and null mime type empty the delegate's content.
    delegate.setContent(null, null);
  }

  protected final ViewContent createTextViewer(String text, String mimeType) {
    // The returned ViewContent is whatever the delegate builds for this text and mime type.
    return delegate.setContent(text, mimeType);
  }

  @Override
  public Integer getSearchOffset(ModelNodeHit modelNodeHit) {
    int where = modelNodeHit.getWhere();
    // Hits in the request or response body map to position 0; all other hits give null.
    return (where == ModelNodeHit.REQUEST_BODY || where == ModelNodeHit.RESPONSE_BODY) ? 0 : null;
  }

  @Override
  public final void selectHit(ModelNodeHit modelNodeHit) {
    // Deferred with invokeLater, so the delegate selects the hit on the event-dispatch thread
    // after events already queued.
    SwingUtilities.invokeLater(new HitRunnable(this, modelNodeHit));
  }

  @Override
  public final void addListener(MouseListener mouseListener) {
    // Listeners are attached to the delegate's component, which stays the same across views.
    delegate.getComponent().addMouseListener(mouseListener);
  }
}
