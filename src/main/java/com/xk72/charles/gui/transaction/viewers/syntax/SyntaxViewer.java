/*
 * Contract for a syntax-styled text viewer: it exposes its component, loads content with a style
 * name, selects find hits, and returns its text and document.
 */
package com.xk72.charles.gui.transaction.viewers.syntax;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;

import javax.swing.JComponent;
import javax.swing.text.Document;

public interface SyntaxViewer {
    JComponent getComponent();

    ViewContent setContent(String content, String syntaxEditingStyle);

    void selectHit(ModelNodeHit hit);

    String getText();

    Document getDocument();
}
