package com.xk72.charles.gui.transaction.viewers;

/**
 * A viewer that decodes by the settings of the viewer mapping or "view as" choice that applies to
 * the side it shows. The host sets them (null for none) before asking it to view the side.
 */
public interface ContentTypeConfigurableViewer {

    /**
     * Set per side before viewing it; null means no mapping or choice applies.
     */
    void setContentTypeConfig(TransactionViewerContentTypeManager.ViewerContentTypeConfig config);
}
