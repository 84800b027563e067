/*
 * Passes a finished ViewContent to showContent of the loader's viewer, for the loader's
 * transaction, wrapped as a Runnable so it can be handed to another thread.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

final class ContentUpdater implements Runnable {
    private ViewContent content;
    private LoadTask loader;

    ContentUpdater(LoadTask l, ViewContent viewContent) {
        loader = l;
        content = viewContent;
    }

    public final void run() {
        loader.viewer.showContent(loader.transaction, content);
    }
}
