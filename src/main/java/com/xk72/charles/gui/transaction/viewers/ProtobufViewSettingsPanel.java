package com.xk72.charles.gui.transaction.viewers;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The fields of how to decode a protobuf body: the descriptor set URL, the message type, and
 * whether the body is JSON.
 */
public class ProtobufViewSettingsPanel {

    private final JTextField descriptorLocation = new JTextField(30);
    private final JTextField messageType = new JTextField(30);
    private final JCheckBox json = new JCheckBox("JSON encoded");

    public void setDescriptorLocation(String location) {
        descriptorLocation.setText(location);
    }

    public String getDescriptorLocation() {
        // Leading and trailing spaces are dropped, as for the message type.
        return descriptorLocation.getText().trim();
    }

    public void setMessageType(String type) {
        messageType.setText(type);
    }

    public String getMessageType() {
        return messageType.getText().trim();
    }

    public void setIsJson(boolean isJson) {
        json.setSelected(isJson);
    }

    public boolean isJson() {
        return json.isSelected();
    }

    /**
     * Adds the labels and fields to a two-column form.
     */
    public void addToPanel(JPanel panel) {
        // Label and field alternate, so the form fills row by row in this order.
        panel.add(new JLabel("Descriptor URL:"));
        panel.add(descriptorLocation);
        panel.add(new JLabel("Message type:"));
        panel.add(messageType);
        // An empty label keeps the checkbox in the field column.
        panel.add(new JLabel());
        panel.add(json);
    }
}
