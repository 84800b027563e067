/*
 * Carries one search hit to a DelegatingBodyViewer's delegate, so that the selection can run later
 * on the Swing event queue.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.find.ModelNodeHit;

final class HitRunnable
    implements Runnable {

  private ModelNodeHit hit;
  private DelegatingBodyViewer owner;

  HitRunnable(DelegatingBodyViewer delegatingBodyViewer, ModelNodeHit modelNodeHit) {
    this.owner = delegatingBodyViewer;
    this.hit = modelNodeHit;
  }

  public final void run() {
    // The delegate is read when run() executes, not when this object is built.
    owner.delegate.selectHit(hit);
  }
}
