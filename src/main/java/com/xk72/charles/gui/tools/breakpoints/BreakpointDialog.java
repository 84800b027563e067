/*
 * Builds a window for one held Breakpoint. A read-only text area shows the request line, the raw
 * request header and any buffered body, and Execute or Abort releases the breakpoint. Closing the
 * window from its frame also executes the request. However the breakpoint is released, its
 * onRelease hook disposes the dialog on the event thread, so a release made elsewhere closes it
 * too.
 */
package com.xk72.charles.gui.tools.breakpoints;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.lib.ContentTypes;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows a request held at a breakpoint, with Execute to send it on and Abort to stop it. Closing the
 * window executes it.
 */
class BreakpointDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    BreakpointDialog(Breakpoint breakpoint) {
        // Passing a null frame gives the dialog no owner window.
        super((java.awt.Frame) null, "Breakpoint");
        ProxyEvent event = breakpoint.getEvent();
        JTextArea request = new JTextArea(describe(event), 20, 70);
        request.setEditable(false);
        JButton executeButton = new JButton("Execute");
        JButton abortButton = new JButton("Abort");
        executeButton.addActionListener(e -> breakpoint.execute());
        abortButton.addActionListener(e -> breakpoint.abort());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(abortButton);
        buttons.add(executeButton);
        getContentPane().add(new JScrollPane(request), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(executeButton);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Closing from the title bar lets the request go on, so dismissing the window does not
        // leave the proxy thread waiting.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                breakpoint.execute();
            }
        });
        // Breakpoint.release runs this hook on whatever thread released it, so disposal is handed
        // to the event thread. Release acts only once, so any later click does nothing.
        breakpoint.setOnRelease(() -> SwingUtilities.invokeLater(this::dispose));
        pack();
        setLocationByPlatform(true);
    }

    private static String describe(ProxyEvent event) {
        StringBuilder text = new StringBuilder(event.getMethod() + " " + event.toUrlString() + "\n");
        try {
            // ISO-8859-1 maps every header byte to exactly one character, so no byte is lost or
            // rejected.
            text.append(new String(event.getRequestHeader().toByteArray(), StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            // no header to show
        }
        // Only the first getReceivingBufferLength bytes of the buffer are body, so the copy trims
        // the rest before decoding with the charset taken from the request header.
        if (event.getReceivingBufferLength() > 0) {
            byte[] body = Arrays.copyOf(event.getReceivingBuffer(), event.getReceivingBufferLength());
            text.append(ContentTypes.decodeText(ContentTypes.getCharset(event.getRequestHeader()), body));
        }
        return text.toString();
    }
}
