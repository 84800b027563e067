package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.gui.actions.ActionRegistry;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.nodelist.NodeSelectionListener;
import com.xk72.charles.model.EditableTransaction;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.BorderLayout;
import java.awt.CardLayout;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The view area of the session window. Given the selected nodes it shows one transaction in the
 * TransactionViewFrame, and several nodes (or a host or path node) in the RequestViewFrame or the
 * ResponseViewFrame, as the Request / Response switch above them says. The frame in front puts
 * its items into the View menu.
 */
public class TransactionViews {

    private final TransactionViewFrame transactionFrame;
    private final RequestViewFrame requestFrame;
    private final ResponseViewFrame responseFrame;
    private final ComposeFrame composeFrame;
    private final ActionRegistry registry;
    private final CardLayout cards = new CardLayout();
    private final JPanel panel = new JPanel(cards);
    private final CardLayout nodeCards = new CardLayout();
    private final JPanel nodeFrames = new JPanel(nodeCards);
    private final JToggleButton requestButton = new JToggleButton("Request", true);
    private final JToggleButton responseButton = new JToggleButton("Response");
    /**
     * The node frame the switch last chose; starts as the request frame and is kept across
     * selections.
     */
    private ModelNodeViewFrame nodeFrame;
    /**
     * One selected node as itself, several as the ModelNode array; null whenever no node selection
     * is shown.
     */
    private Object nodes;
    /**
     * The frame whose items are in the View menu, or null for none.
     */
    private DelayedViewSwitcher active;

    /**
     * @param session told when a frame selects a node, e.g. Cancel in a compose frame
     * @param registry the window's menu items, with the View menu under "view"; may be null
     */
    public TransactionViews(NodeSelectionListener session, ActionRegistry registry) {
        this.registry = registry;
        transactionFrame = new TransactionViewFrame(session);
        requestFrame = new RequestViewFrame(session);
        responseFrame = new ResponseViewFrame(session);
        composeFrame = new ComposeFrame(session);
        nodeFrame = requestFrame;

        nodeFrames.add(requestFrame.createComponent(), "request");
        nodeFrames.add(responseFrame.createComponent(), "response");
        ButtonGroup group = new ButtonGroup();
        group.add(requestButton);
        group.add(responseButton);
        requestButton.addActionListener(e -> showNodesIn(requestFrame));
        responseButton.addActionListener(e -> showNodesIn(responseFrame));
        JPanel switcher = new JPanel();
        switcher.add(requestButton);
        switcher.add(responseButton);
        JPanel nodesPanel = new JPanel(new BorderLayout());
        nodesPanel.add(switcher, BorderLayout.NORTH);
        nodesPanel.add(nodeFrames, BorderLayout.CENTER);

        panel.add(new JPanel(), "none");
        panel.add(transactionFrame.createComponent(), "transaction");
        panel.add(composeFrame.createComponent(), "compose");
        panel.add(nodesPanel, "nodes");
    }

    public JComponent getComponent() {
        return panel;
    }

    /**
     * Shows the selection: nothing for none, the transaction frame for one transaction, else the
     * chosen node frame.
     */
    public void show(ModelNode... selection) {
        if (selection == null || selection.length == 0) {
            clear();
            cards.show(panel, "none");
            switchTo(null);
        } else if (selection.length == 1 && selection[0] instanceof EditableTransaction) {
            // a composed request is edited and executed in the compose frame
            clear();
            composeFrame.show(selection[0]);
            cards.show(panel, "compose");
            switchTo(composeFrame);
        } else if (selection.length == 1 && selection[0] instanceof Transaction) {
            // Every other frame is cleared; the transaction frame is not, since show replaces its
            // content.
            composeFrame.clear();
            requestFrame.clear();
            responseFrame.clear();
            nodes = null;
            transactionFrame.show(selection[0]);
            cards.show(panel, "transaction");
            switchTo(transactionFrame);
        } else {
            composeFrame.clear();
            transactionFrame.clear();
            // A single host or path node is handed over as itself, never wrapped in an array.
            nodes = selection.length == 1 ? selection[0] : selection;
            cards.show(panel, "nodes");
            // Reuses the last chosen frame, so the Request/Response choice holds from one
            // selection to the next.
            showNodesIn(nodeFrame);
        }
    }

    private void showNodesIn(ModelNodeViewFrame frame) {
        (frame == requestFrame ? responseFrame : requestFrame).clear();
        nodeFrame = frame;
        nodeCards.show(nodeFrames, frame == requestFrame ? "request" : "response");
        (frame == requestFrame ? requestButton : responseButton).setSelected(true);
        // With no nodes held, pressing the switch only brings the frame forward.
        if (nodes != null) {
            frame.show(nodes);
        }
        switchTo(frame);
    }

    /**
     * Shows the hit's transaction with the hit selected.
     */
    public void selectHit(ModelNodeHit hit) {
        // show picks the card first; only a Transaction node then gets its hit selected in the
        // transaction frame.
        show(hit.getNode());
        if (hit.getNode() instanceof Transaction) {
            transactionFrame.selectHit(hit);
        }
    }

    public void clear() {
        nodes = null;
        transactionFrame.clear();
        requestFrame.clear();
        responseFrame.clear();
        composeFrame.clear();
    }

    public TransactionViewFrame getTransactionFrame() {
        return transactionFrame;
    }

    private void switchTo(DelayedViewSwitcher frame) {
        // Same frame again: its items are already in the View menu, so the menu is not reset.
        if (frame == active) {
            return;
        }
        active = frame;
        // Without a registry or a ViewMenu under "view", only the active frame is tracked.
        if (registry != null && registry.get("view") instanceof ViewMenu) {
            ((ViewMenu) registry.get("view")).reset();
            if (frame != null) {
                frame.switchActions(registry);
            }
        }
    }
}
