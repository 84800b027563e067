package com.xk72.charles.gui.transaction.editors.protobuf;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.transaction.viewers.protobuf.JfKG;
import com.xk72.charles.gui.transaction.viewers.protobuf.CertificateFingerprints;
import com.xk72.charles.gui.transaction.viewers.protobuf.ProtobufParseResult;
import com.xk72.charles.gui.transaction.viewers.protobuf.friH;
import com.xk72.charles.gui.transaction.viewers.protobuf.kJNj;
import com.xk72.protobuf.MessageContext;
import com.xk72.protobuf.MapKeyParser;

/**
 * Table editor that allows column 2 (value) on field rows, and column 0 (key) only on rows whose
 * flag permits it.
 */
public final class ProtobufTableEditor extends CertificateFingerprints {
    public ProtobufTableEditor(final ProtobufParseResult parseResult) {
        super(new MessageContext(parseResult.getRegistry()), parseResult.getMessages(), true);
    }

    public final boolean isCellEditable(final Object object, final int column) {
        if ((object instanceof JfKG) && (column == 2)) {
            return true;
        } else if ((object instanceof JfKG) && ((JfKG) object).HvaO() && (column == 0)) {
            return true;
        } else if ((object instanceof kJNj) && ((kJNj) object).CINb() && (column == 0)) {
            return true;
        } else {
            return false;
        }
    }

    public final void setValueAt(final Object value, final Object target, final int column) {
        if (target instanceof JfKG) {
            if (column == 0) {
                try {
                    final friH be = (friH) ((JfKG) target).sZNF();
                    // The new key is checked against the parent's key descriptor first; if that
                    // throws, nothing is changed and the error is shown.
                    MapKeyParser.parseKey(be.MgAA(), (String) value);
                    ((JfKG) target).wHZk((String) value);
                    // The parent is updated only after the key is set on the row, so it sees the
                    // new key.
                    be.HvaO();
                    be.wHZk(((JfKG) target).zxid());
                } catch (Exception e) {
                    CharlesContext.getInstance().error("An error occurred updating the key value: " + e.getMessage());
                }
            }

            // Not an else: for column 0 this block is skipped, so only one branch runs per edit.
            if (column == 2) {
                try {
                    ((JfKG) target).sZNF((String) value);
                } catch (Exception e) {
                    CharlesContext.getInstance().error("An error occurred updating the value: " + e.getMessage());
                }
            }
        }

        if ((target instanceof kJNj) && (column == 0)) {
            try {
                final friH be = (friH) ((kJNj) target).sZNF();
                MapKeyParser.parseKey(be.MgAA(), (String) value);
                ((kJNj) target).wHZk((String) value);
                be.HvaO();
                be.wHZk(((kJNj) target).zxid());
            } catch (Exception e) {
                CharlesContext.getInstance().error("An error occurred updating the key value: " + e.getMessage());
            }
        }
    }
}
