package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.DnjX.tfwl;
import com.xk72.charles.gui.transaction.viewers.lib.Qsyy;

import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;

/**
 * Holds the text component that shows the body. Subclasses supply the content and its MIME type.
 */
public abstract class DelegatingBodyViewer
    extends com.xk72.charles.gui.transaction.viewers.lib.tfwl {

  protected tfwl delegate;

  public DelegatingBodyViewer(tfwl delegatingBodyViewer) {
    this.delegate = delegatingBodyViewer;
  }

  @Override
  public final void sZNF() {
    super.sZNF();
    // Clearing the delegate with nulls drops the previous content.
    delegate.wHZk(null, null);
  }

  protected final Qsyy createTextViewer(String str, String str1) {
    return delegate.wHZk(str, str1);
  }

  @Override
  public Integer wHZk(ModelNodeHit modelNodeHit) {
    int body = modelNodeHit.getWhere();
    // Hits with where equal to 2 or 8 map to position 0; all other hits give null.
    return (body == 2 || body == 8) ? 0 : null;
  }

  @Override
  public final void zINA(ModelNodeHit modelNodeHit) {
    // The hit is deferred to the event thread, so it runs after any pending UI updates.
    SwingUtilities.invokeLater(new HitRunnable(this, modelNodeHit));
  }

  @Override
  public final void wHZk(MouseListener mouseListener) {
    delegate.wHZk().addMouseListener(mouseListener);
  }
}
