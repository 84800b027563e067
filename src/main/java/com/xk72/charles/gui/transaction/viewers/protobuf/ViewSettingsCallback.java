package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.xk72.charles.gui.transaction.viewers.ProtobufViewSettingsPanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Consumer;

/**
 * OK of the View Settings dialog: makes the protobuf settings of the panel and hands them on. A
 * blank field counts as not given; delimited is left to be tried both ways.
 */
public class ViewSettingsCallback implements ActionListener {

    private final Consumer<ViewerContentTypeConfig> apply;
    private final ProtobufViewSettingsPanel panel;

    public ViewSettingsCallback(Consumer<ViewerContentTypeConfig> apply, ProtobufViewSettingsPanel panel) {
        this.apply = apply;
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A new config is made each time. Anything not set below, such as delimited, keeps the
        // config's default.
        ViewerContentTypeConfig config = new ViewerContentTypeConfig(ViewerContentType.PROTOBUF);
        // An empty text field becomes null, meaning not set, rather than an empty URL.
        config.setProtobufDescriptorUrl(panel.getDescriptorLocation().isEmpty() ? null : panel.getDescriptorLocation());
        // An empty message type is likewise null.
        config.setProtobufMessageType(panel.getMessageType().isEmpty() ? null : panel.getMessageType());
        config.setJson(panel.isJson());
        apply.accept(config);
    }
}
