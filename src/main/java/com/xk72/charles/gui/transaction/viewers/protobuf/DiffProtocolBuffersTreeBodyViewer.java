package com.xk72.charles.gui.transaction.viewers.protobuf;

/**
 * The owner of the two side tables (FitColumnsDiffTreeTable, FitColumnsDiffTreeTableAlt) of a
 * protobuf comparison. No comparison window that fills them is in this build.
 */
public final class DiffProtocolBuffersTreeBodyViewer {
}
