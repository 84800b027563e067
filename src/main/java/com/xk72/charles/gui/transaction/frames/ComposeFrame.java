/*
 * Tab frame for editing a copy of a transaction before sending it. The constructor builds a
 * transaction editor over the viewers AMFRPC reports as compatible and places it above a row of
 * Cancel, Revert and Execute buttons. Each button gets its own listener, which reads the frame's
 * current value. applyValue loads the editable transaction's working copy into the editor, and
 * clear resets the editor. canClose also requires the editor content to be valid.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.amf.rpc.AMFRPC;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.nodelist.NodeSelectionListener;
import com.xk72.charles.gui.transaction.DefaultTransactionEditor;
import com.xk72.charles.gui.transaction.TransactionEditor;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.utils.FormUtils;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelEvent;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ComposeFrame extends AbstractTabbedModelViewFrame {
    private final JPanel buttonPanel;
    final TransactionEditor transactionEditor;

    public ComposeFrame(NodeSelectionListener session) {
        super(session);

        // The first compatible viewer becomes the editor's default, so get(0) throws if this list
        // is empty.
        List<TransactionViewer> compatibleViewers = AMFRPC.getCompatibleViewers(false);
        this.transactionEditor = new DefaultTransactionEditor(compatibleViewers, AMFRPC.getViewerOptions(), compatibleViewers.get(0));

        buttonPanel = new JPanel(FormUtils.createLayout(null, null, false, false));
        buttonPanel.add(transactionEditor.getComponent(), "push, grow");

        JPanel bottomPanel = new JPanel(new MigLayout("center,ins 0", "[]", "[]"));
        JButton cancelButton = new JButton("Cancel");
        JButton revertButton = new JButton("Revert");
        JButton executeButton = new JButton("Execute");
        // MigLayout tags order the buttons by role: Cancel and Revert are tagged as cancel
        // buttons, and Execute as the finishing button.
        bottomPanel.add(cancelButton, "tag cancel, split");
        bottomPanel.add(revertButton, "tag cancel");
        bottomPanel.add(executeButton, "tag finish");

        buttonPanel.add(bottomPanel);
        tabs.add(buttonPanel, "Compose");

        cancelButton.addActionListener(new CancelButtonListener(this));
        revertButton.addActionListener(new RevertButtonListener(this));
        executeButton.addActionListener(new ExecuteButtonListener(this));
        // Lets Execute act as the default button of its root pane.
        executeButton.setDefaultCapable(true);
    }

    @Override
    protected final void addMenuItems(ViewMenu viewMenu) {
        // do nothing
    }

    @Override
    protected final void applyValue(Object value) {
        EditableTransaction editableTransaction = (EditableTransaction) value;
        setTitle(editableTransaction.toString());
        // The editor shows the working transaction, not the source, which is what lets Revert
        // restore the source later.
        transactionEditor.display(editableTransaction.getTransaction(), 1);
    }

    @Override
    public final boolean canClose() {
        if (!super.canClose()) {
            return false;
        } else {
            return transactionEditor.isValid();
        }
    }

    @Override
    public final void clear() {
        super.clear();
        transactionEditor.reset();
    }

    @Override
    public void modelDescendantChanged(ModelEvent e) {
        // do nothing
    }
}
