/*
 * A dialog that collects a URL, method, content type and protocol version for a new request and
 * passes them to the AbstractComposeAction it was created with. A ContentTypeToggleListener on the
 * method box enables the content type box only for POST and PUT. The Compose button is wired to a
 * ComposeButtonListener. tryParseURL turns the text field into an http or https URL, or returns
 * null after signalling an error, and sendRequest forwards a parsed URL together with the current
 * box values to the action.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.gui.lib.PackAwareJDialog;
import com.xk72.charles.gui.utils.FormUtils;
import com.xk72.charles.gui.utils.PopupWindows;
import com.xk72.proxy.lib.UrlUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.net.URI;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComposeDialog extends PackAwareJDialog {

    private static final Logger LOG = LoggerFactory.getLogger("com.xk72.charles.gui.settings.ComposeDialog");
    private final AbstractComposeAction composeAction;
    private final JTextField input = new JTextField(20);
    /**
     * The method, content type and protocol version boxes are made editable below, so
     * getSelectedItem() can return typed text that is not in these lists.
     */
    private final JComboBox<String> method = new JComboBox<String>(new String[]{ "GET", "POST", "PUT", "DELETE", "HEAD", "TRACE" });
    /**
     * This field is package-visible so that ContentTypeToggleListener can enable and disable it.
     */
    final JComboBox<String> contentType = new JComboBox<String>(new String[]{ "application/x-www-form-urlencoded", "multipart/form-data; boundary=********", "text/plain", "text/xml", "text/json", "text/javascript" });
    private final JComboBox<String> protocolVersion = new JComboBox<String>(new String[]{ "HTTP/1.0", "HTTP/1.1", "HTTP/2.0" });
    private final JButton okButton = new JButton("Compose");

    public ComposeDialog(Frame parent, AbstractComposeAction composeAction) {
        super(parent, "Compose Request");
        this.composeAction = composeAction;
        this.input.setText("http://");

        final Container contentPane;
        contentPane = getContentPane();
        contentPane.setLayout(FormUtils.dialogLayout());

        {
            // url block
            JPanel outerPanel;
            outerPanel = new JPanel(FormUtils.defaultLayout());
            contentPane.add(outerPanel, "push, grow");

            JPanel formPanel;
            formPanel = new JPanel(FormUtils.formLayout());
            outerPanel.add(formPanel);

            formPanel.add(new JLabel("URL:"));
            formPanel.add(this.input);

            formPanel.add(new JLabel("Method:"));
            this.method.setEditable(true);
            this.method.addItemListener(new ContentTypeToggleListener(this));
            formPanel.add(this.method);

            formPanel.add(new JLabel("Content type:"));
            this.contentType.setEditable(true);
            // The box starts disabled because a new JComboBox selects its first item, GET. The
            // toggle listener reacts only to later selection changes.
            this.contentType.setEnabled(false);
            formPanel.add(this.contentType);

            // The default is HTTP/1.1 rather than the first entry, HTTP/1.0.
            this.protocolVersion.setSelectedItem("HTTP/1.1");
            this.protocolVersion.setEditable(true);
            formPanel.add(new JLabel("Protocol version:"), "label");
            formPanel.add(this.protocolVersion, "growx");
        }
        {
            // button panel
            this.okButton.addActionListener(new ComposeButtonListener(this));

            JButton cancelButton;
            cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(new CancelComposeListener(this));

            JPanel buttonsPanel;
            buttonsPanel = new JPanel(new MigLayout("fillx,ins 0", "[]", "[]"));
            buttonsPanel.add(cancelButton, "tag cancel, split");
            buttonsPanel.add(this.okButton, "tag ok");
            contentPane.add(buttonsPanel, "gaptop u");

            // Enter triggers Compose, and Escape disposes the dialog through bindEscapeToDispose.
            getRootPane().setDefaultButton(this.okButton);
            PopupWindows.bindEscapeToDispose(this);
            PopupWindows.setupDialog(this);
            setResizable(true);
        }
        // The dialog is packed before it is positioned, so its final size is known when it is
        // centred on the owner.
        pack();
        setLocationRelativeTo(getOwner());
    }

    final void sendRequest(URL url) {
        final Component c;
        // A synthetic FOCUS_LOST is sent to the focused component so that an editable combo box
        // still being typed into can commit its text before the selected items are read.
        if ((c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()) != null) {
            final FocusEvent defocus;
            defocus = new FocusEvent(c, FocusEvent.FOCUS_LOST, false, null);
            c.dispatchEvent(defocus);
        }
        // When the content type box is disabled, meaning the method is not POST or PUT, null is
        // passed, so buildTransaction adds no Content-Type header.
        this.composeAction.compose(url, (String) this.method.getSelectedItem(),
                this.contentType.isEnabled() ? (String) this.contentType.getSelectedItem() : null,
                (String) this.protocolVersion.getSelectedItem());
    }

    protected URL tryParseURL() {
        final String candidate;
        // Null or empty text skips parsing and goes straight to the error feedback below.
        if ((candidate = this.input.getText()) != null && candidate.length() > 0) {
            try {
                final String urlAsString;
                urlAsString = !candidate.contains("://") && !candidate.startsWith("/") ? "http://" + candidate : candidate;
                final URI uri;
                uri = new URI(urlAsString);
                if (uri.isAbsolute() &&
                        ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
                    return UrlUtil.toURL(uri);
                }
            } catch (Exception e) {
            }
        }
        // On failure the look and feel gives error feedback, the text is selected and focus
        // returns to the field. The caller receives null and must check for it.
        UIManager.getLookAndFeel().provideErrorFeedback(this.input);
        this.input.selectAll();
        this.input.requestFocusInWindow();
        return null;
    }

}
