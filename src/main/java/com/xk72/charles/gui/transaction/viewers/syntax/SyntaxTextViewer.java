/*
 * Text view with syntax highlighting, built from an RSyntaxTextArea inside a scroll pane that has
 * a line-number gutter. The constructor styles the area and registers an appearance listener. That
 * listener loads a light or dark theme from the class path, then resets colours to the
 * look-and-feel's text colours. setContent loads text with an optional highlighting style and
 * applies the user's line-number and whitespace settings. selectHit focuses the area and selects a
 * find result's range.
 */
package com.xk72.charles.gui.transaction.viewers.syntax;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.utils.UIUtils;
import com.xk72.charles.gui.utils.AppearanceUtils;
import com.xk72.charles.gui.utils.FontUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.text.Document;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rtextarea.Gutter;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SyntaxTextViewer implements SyntaxViewer {
    private static final Logger log = LoggerFactory.getLogger("com.xk72.charles.gui.transaction.viewers.AbstractRSyntaxTextAreaEditorPaneHelper");

    /**
     * The single text area reused for all content; setContent replaces its text rather than
     * creating a new area.
     */
    private final RSyntaxTextArea textArea = new RSyntaxTextArea();
    private final RTextScrollPane scrollPane;

    public SyntaxTextViewer(final boolean editable) {
        UIUtils.styleTextComponent(textArea, true);

        textArea.setTabSize(4);
        textArea.setCodeFoldingEnabled(true);
        textArea.setEditable(editable);
        textArea.setHighlightCurrentLine(false);
        textArea.setPopupMenu(null);
        textArea.setBracketMatchingEnabled(true);
        textArea.setOpaque(true);

        scrollPane = new RTextScrollPane(textArea);
        scrollPane.getGutter().setSpacingBetweenLineNumbersAndFoldIndicator(2);
        scrollPane.getGutter().setLineNumberFont(FontUtils.getFont("Panel"));

        UIUtils.makeScrollPaneBorderless(scrollPane);

        // re-apply the light or dark theme whenever the appearance changes
        AppearanceUtils.addAppearanceListenerAndNotify(textArea, evt -> {
            boolean dark = AppearanceUtils.isComponentDark(textArea);

            // The theme is read through the context class loader; an IOException while loading is
            // only logged, and the current colours stay.
            try (final InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(dark ? "org/fife/ui/rsyntaxtextarea/themes/dark.xml" : "org/fife/ui/rsyntaxtextarea/themes/default.xml")) {
                Theme theme = Theme.load(in, FontUtils.getFont("TextArea"));
                theme.apply(textArea);
            } catch (IOException e) {
                log.warn("Failed to load theme", e);
            }

            // A fresh plain JTextArea supplies the current look-and-feel text colours. These
            // replace the theme's background and foreground because they are set after
            // theme.apply, and the gutter then takes the same background.
            final JTextArea ta = new JTextArea();

            textArea.setBackground(ta.getBackground());
            textArea.setForeground(ta.getForeground());
            scrollPane.getGutter().setBackground(textArea.getBackground());

            ((Gutter.GutterBorder) scrollPane.getGutter().getBorder()).setColor(AppearanceUtils.getSeparatorColor());
        });
    }

    @Override
    public final JComponent getComponent() {
        return scrollPane;
    }

    @Override
    public final ViewContent setContent(String content, String syntax) {
        // Null content clears the text and returns null, so there is no view; otherwise a null
        // syntax keeps the previous highlighting style.
        if (content != null) {
            if (syntax != null) {
                textArea.setSyntaxEditingStyle(syntax);
            }

            textArea.setText(content);
            // Moves the caret to offset 0 with nothing selected.
            textArea.select(0, 0);

            // Line-number and whitespace settings are read on each call, so a change to them shows
            // on the next setContent.
            UserInterfaceConfiguration userInterfaceConfiguration = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();

            scrollPane.setLineNumbersEnabled(userInterfaceConfiguration.isShowLineNumbers());
            textArea.setWhitespaceVisible(userInterfaceConfiguration.isShowWhitespace());

            return new ViewContent(scrollPane, null);
        } else {
            textArea.setText(null);

            return null;
        }
    }

    @Override
    public final void selectHit(ModelNodeHit hit) {
        textArea.grabFocus();
        // Hit start and end are used directly as offsets into the text area's document, so they
        // must fall within the current text.
        textArea.select(hit.getStart(), hit.getEnd());
    }

    @Override
    public final String getText() {
        return textArea.getText();
    }

    @Override
    public final Document getDocument() {
        return textArea.getDocument();
    }
}
