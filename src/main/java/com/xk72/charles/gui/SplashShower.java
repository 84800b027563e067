/*
 * Runnable that creates and shows the splash window, storing it in the shared holder's field.
 */
package com.xk72.charles.gui;

final class SplashShower implements Runnable {

  private SplashHolder holder;

  SplashShower(SplashHolder holder) {
    this.holder = holder;
  }

  @Override
  public final void run() {
    holder.splashWindow = new SplashWindow();
    holder.splashWindow.setVisible(true);
  }
}
