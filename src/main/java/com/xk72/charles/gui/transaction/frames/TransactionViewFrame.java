/*
 * Tabbed frame for a single transaction. The constructor sets the overview as the content view,
 * adds the request and response tab pair, prepares the SSL and WebSocket tabs, and appends a notes
 * tab. applyValue stores the transaction in a volatile field that TransactionSupplier reads. It
 * shows the SSL tab only if the transaction has an SSL protocol, and the WebSocket tab only if it
 * has a WebSocket, then displays it. selectHit turns a find result into a tab switch. The View
 * menu maps six actions to shortcut keys 1 to 6, plus View As menus for request and response.
 */
package com.xk72.charles.gui.transaction.frames;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.session.nodelist.NodeSelectionListener;
import com.xk72.charles.gui.transaction.ComposeView;
import com.xk72.charles.gui.transaction.panes.DualTabController;
import com.xk72.charles.gui.transaction.TransactionTab;
import com.xk72.charles.gui.transaction.actions.TransactionProvider;
import com.xk72.charles.gui.transaction.actions.ViewAsTypeMenu;
import com.xk72.charles.gui.transaction.general.LabelledView;
import com.xk72.charles.gui.transaction.general.OverviewView;
import com.xk72.charles.gui.transaction.general.SslView;
import com.xk72.charles.gui.transaction.viewers.websocket.WebSocketViewer;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

public class TransactionViewFrame extends AbstractTabbedModelViewFrame {
    /**
     * Added to and removed from the tab pane by setSslResponseVisible, so it is not always a tab.
     */
    private LabelledView sslViewer;
    private WebSocketViewer webSocketViewer;
    ComposeView composer;
    final DualTabController requestResponseTabs;
    /**
     * Volatile, so a read through TransactionSupplier sees the latest value set by applyValue.
     */
    volatile Transaction transaction;

    /**
     * The Notes action selects the composer's tab.
     */
    private final AbstractAction notesAction = new AbstractAction("Notes") {
        @Override
        public void actionPerformed(ActionEvent e) {
            tabs.setSelectedComponent(composer.getComponent());
        }
    };

    private final AbstractAction requestAction = new AbstractAction("Request") {
        @Override
        public void actionPerformed(ActionEvent e) {
            tabs.setSelectedComponent(requestResponseTabs.requestTab().getComponent());
        }
    };

    private final AbstractAction responseAction = new AbstractAction("Response") {
        @Override
        public void actionPerformed(ActionEvent e) {
            tabs.setSelectedComponent(requestResponseTabs.responseTab().getComponent());
        }
    };

    public TransactionViewFrame(NodeSelectionListener list) {
        super(list);
        OverviewView overviewView = new OverviewView();
        setContent(overviewView);
        // The controller holds this frame, so a refresh of its tabs reloads the frame.
        requestResponseTabs = new RequestTabController(this, tabs);
        sslViewer = new LabelledView("SSL", new SslView());
        webSocketViewer = new WebSocketViewer();
        initActions();
        initLayout();
        composer = new ComposeView();
        // Added after initLayout, so the composer's tab comes after the tabs already in the pane.
        tabs.add(composer.getComponent(), composer.getTitle());
    }

    public final void updateHeaderLayout(final int headerLayoutType) {
        // Layout type 1 always combines headers and body; any other value follows the user's
        // configuration setting.
        if (headerLayoutType == 1) {
            requestResponseTabs.setCombined(true);
        } else {
            requestResponseTabs.setCombined(CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().isCombineHeadersAndBody());
        }
    }

    public final void selectHit(ModelNodeHit modelNodeHit) {
        TransactionTab tab = null;
        // Hits in the request's header or body or in the URL go to the request tab, hits in the
        // response's header or body to the response tab.
        switch (modelNodeHit.getWhere()) {
            case ModelNodeHit.REQUEST_HEADER:
            case ModelNodeHit.REQUEST_BODY:
            case ModelNodeHit.URL:
                tab = requestResponseTabs.requestTab();
                break;
            case ModelNodeHit.RESPONSE_HEADER:
            case ModelNodeHit.RESPONSE_BODY:
                tab = requestResponseTabs.responseTab();
                break;
        }
        // Any other location is in no tab of this frame.
        if (tab == null) {
            return;
        }
        // The tab is brought to the front before the hit is selected within it.
        this.tabs.setSelectedComponent(tab.getComponent());
        tab.selectHit(modelNodeHit);
    }

    @Override
    public final void clear() {
        super.clear();
        requestResponseTabs.clearTabs();
        composer.reset();
        webSocketViewer.reset();
    }

    @Override
    public final boolean canClose() {
        // Closing clears the frame, but only when the parent class allows the close.
        if (!super.canClose()) {
            return false;
        } else {
            this.clear();
            return true;
        }
    }

    @Override
    protected final void applyValue(Object value) {
        transaction = (Transaction) value;
        // The optional tabs are set before showTransaction, so the new transaction is displayed
        // with the right set of tabs.
        this.setSslResponseVisible(transaction.getSslProtocol() != null);
        // Boolean.TRUE.equals treats a null getWebSocket as false.
        this.setWebSocketVisible(Boolean.TRUE.equals(transaction.getWebSocket()));
        showTransaction(transaction);
        setNodes(new ModelNode[]{transaction});
    }

    /**
     * Adds or removes the SSL tab to match visible. When added, it goes directly in front of the
     * content tab: if content is at index 2, SSL takes index 2 and content moves to 3.
     */
    private void setSslResponseVisible(boolean visible) {
        int index;

        if ((index = this.tabs.indexOfComponent(sslViewer.getComponent())) >= 0) {
            if (!visible)
                this.tabs.remove(index);
        } else if (visible) {
            index = this.tabs.indexOfComponent(contentView.getComponent());
            this.tabs.add(sslViewer.getComponent(), sslViewer.getTitle(), index);
        }
    }


    /**
     * Same rule as the SSL tab. When both tabs are added in one applyValue, the order is SSL, then
     * WebSocket, then the content tab.
     */
    private void setWebSocketVisible(boolean visible) {
        int index;

        if ((index = this.tabs.indexOfComponent(webSocketViewer.getComponent())) >= 0) {
            if (!visible)
                this.tabs.remove(index);
        } else if (visible) {
            index = this.tabs.indexOfComponent(contentView.getComponent());
            this.tabs.add(webSocketViewer.getComponent(), webSocketViewer.getTitle(), index);
        }
    }

    @Override
    protected final void addMenuItems(ViewMenu viewMenu) {
        viewMenu.add(overviewAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        viewMenu.add(requestAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        viewMenu.add(responseAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        viewMenu.add(summaryAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        viewMenu.add(reloadAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_5, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        viewMenu.add(notesAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_6, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()));
        viewMenu.addSeparator();
        // One provider serves both menus and reads the frame's transaction only when asked.
        TransactionProvider provider = new TransactionSupplier(this);
        viewMenu.add(ViewAsTypeMenu.createRequestMenu(provider));
        viewMenu.add(ViewAsTypeMenu.createResponseMenu(provider));        
    }
}
