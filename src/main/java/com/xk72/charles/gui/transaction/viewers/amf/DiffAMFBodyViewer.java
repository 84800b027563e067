package com.xk72.charles.gui.transaction.viewers.amf;

/**
 * The owner of the two side tables (DiffAMFBodyViewer$1, DiffAMFBodyViewer$2) of an AMF
 * comparison. No comparison window that fills them is in this build.
 */
public final class DiffAMFBodyViewer {
}
