package com.xk72.charles.gui.lib;

/**
 * Shows a document's new title where the document is shown, such as on its tab.
 */
public interface TabTitleUpdater {

    /**
     * Called with the document and the title to show for it.
     */
    void updateTitle(Titled titled, String title);
}
