package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.transaction.viewers.gen.AuthenticationViewer;
import com.xk72.charles.gui.transaction.viewers.gen.CSSBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.CompressedBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HeadersViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HexBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.HtmlBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.ImageBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.JavaScriptBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.RawBodyViewer;
import com.xk72.charles.gui.transaction.viewers.gen.SetCookieViewer;
import com.xk72.charles.gui.transaction.viewers.gen.TextBodyViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionTabViewer;
import com.xk72.charles.model.Transaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

/**
 * The tabs of one side of a transaction: it asks each of its viewers whether it can view that
 * side and makes a tab for each one that can.
 */
public class TransactionViewer {

    /**
     * The kinds of body that a viewer mapping or a "view as" choice can name.
     */
    public enum ViewerContentType {
        /**
         * The title is what toString returns, so it is the text shown wherever these constants are
         * listed, such as the viewer box of the mapping form.
         */
        HTML("HTML"), CSS("CSS"), JAVASCRIPT("JavaScript"), IMAGE("Image"), SWF("SWF"), AMF("AMF"), PROTOBUF("Protobuf");

        private final String title;

        ViewerContentType(String title) {
            this.title = title;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Bit 1 set means the request side, and bit 1 clear means the response side.
     */
    private final int flags;
    private final List<AbstractTransactionTabViewer> viewers;
    /**
     * This holds the viewers that have tabs, in tab order. A tab index is used directly as an
     * index into this list.
     */
    private final List<AbstractTransactionTabViewer> shown = new ArrayList<>();
    private final JTabbedPane tabs = new JTabbedPane(JTabbedPane.BOTTOM);
    /**
     * The user's last choice is kept by title, so the same kind of tab is selected again on the
     * next transaction.
     */
    private String selectedTitle;
    /**
     * While this is true, tab changes made by display() are not taken as the user's choice.
     */
    private boolean updating;

    /**
     * @param flags the side: 1 for the request, 2 for the response
     */
    public TransactionViewer(int flags, List<AbstractTransactionTabViewer> viewers) {
        this.flags = flags;
        this.viewers = viewers;
        // removeAll and addTab fire change events too. Without the updating check they would
        // overwrite the remembered title.
        tabs.addChangeListener(e -> {
            if (!updating && tabs.getSelectedIndex() >= 0) {
                selectedTitle = tabs.getTitleAt(tabs.getSelectedIndex());
            }
        });
    }

    /**
     * The viewers of the header block, in tab order.
     */
    public static List<AbstractTransactionTabViewer> createHeaderViewers() {
        // A fresh, mutable list is returned on each call, so each TransactionViewer has its own
        // viewer instances.
        return new ArrayList<>(Arrays.asList(new HeadersViewer(), new SetCookieViewer(), new AuthenticationViewer()));
    }

    /**
     * The viewers of the body, in tab order.
     */
    public static List<AbstractTransactionTabViewer> createBodyViewers() {
        return new ArrayList<>(Arrays.asList(new TextBodyViewer(), new HexBodyViewer(), new CompressedBodyViewer(), new HtmlBodyViewer(),
                new CSSBodyViewer(), new JavaScriptBodyViewer(), new ImageBodyViewer(), new RawBodyViewer(),
                new com.xk72.charles.gui.transaction.viewers.amf.AMFRPCViewer(), new com.xk72.charles.gui.transaction.viewers.amf.AMFBodyViewer(),
                new com.xk72.charles.gui.transaction.viewers.protobuf.ProtocolBuffersTreeBodyViewer(),
                new com.xk72.charles.gui.transaction.viewers.gen.SWFBodyViewer(), new com.xk72.charles.gui.transaction.viewers.gen.FLVBodyViewer()));
    }

    public JComponent getComponent() {
        return tabs;
    }

    /**
     * Makes the tabs for the side of the transaction and loads each. The tab of the mapped type is
     * selected, else the one selected last, else the one of highest priority.
     */
    public void display(Transaction t) {
        ViewerContentType mapped = TransactionViewerContentTypeManager.getViewerContentType(t, flags);
        // The bit 1 test picks the request body; any other flags pick the response body.
        byte[] body = (flags & 1) != 0 ? t.getRequestBody() : t.getResponseBody();
        List<AbstractTransactionTabViewer> offered = new ArrayList<>();
        AbstractTransactionTabViewer selected = null;
        for (AbstractTransactionTabViewer viewer : viewers) {
            // A mapped viewer is offered for any body, whatever the header says.
            boolean isMapped = mapped != null && mapped == viewer.getViewerContentType() && body != null && body.length > 0;
            // The config is set on every display, even when it is null. A viewer therefore never
            // keeps the config of an earlier transaction.
            if (viewer instanceof ContentTypeConfigurableViewer) {
                ((ContentTypeConfigurableViewer) viewer).setContentTypeConfig(TransactionViewerContentTypeManager.getViewerContentTypeConfig(t, flags));
            }
            if (isMapped || viewer.canView(t, flags)) {
                offered.add(viewer);
                // If several viewers share the mapped type, the last one in list order is
                // selected.
                if (isMapped) {
                    selected = viewer;
                }
            }
        }
        // Only the first offered viewer whose title matches is taken, and only when no mapped
        // viewer was found.
        for (AbstractTransactionTabViewer viewer : offered) {
            if (selected == null && viewer.getTitle().equals(selectedTitle)) {
                selected = viewer;
            }
        }
        if (selected == null) {
            for (AbstractTransactionTabViewer viewer : offered) {
                // The comparison is strict, so on equal priority the earlier viewer in list order
                // wins. The result is null only when nothing is offered.
                if (selected == null || viewer.getPriority() > selected.getPriority()) {
                    selected = viewer;
                }
            }
        }
        updating = true;
        try {
            // List equality compares the same viewers in the same order. When it holds, the tabs
            // are left alone and not rebuilt.
            if (!offered.equals(shown)) {
                tabs.removeAll();
                shown.clear();
                for (AbstractTransactionTabViewer viewer : offered) {
                    tabs.addTab(viewer.getTitle(), viewer.getTabComponent());
                    shown.add(viewer);
                }
            }
            // Every shown viewer is loaded, not only the one in the selected tab.
            for (AbstractTransactionTabViewer viewer : shown) {
                viewer.showSide(t, flags);
            }
            if (selected != null) {
                tabs.setSelectedComponent(selected.getTabComponent());
            }
        } finally {
            // This is reset even if a viewer throws, so later user selections are still recorded.
            updating = false;
        }
    }

    /**
     * Writes the edits of the viewer in the selected tab back into the transaction it shows; false
     * if they can't be written.
     */
    public boolean save(boolean supressErrors) {
        int selected = tabs.getSelectedIndex();
        // No selection, or an index past the shown list, counts as success. This relies on tab
        // indexes matching the shown list.
        return selected < 0 || selected >= shown.size() || shown.get(selected).saveEdits(supressErrors);
    }

    public void clear() {
        // The views are emptied, but the tabs stay in place.
        for (AbstractTransactionTabViewer viewer : shown) {
            viewer.clearView();
        }
    }

    /**
     * Selects the tab of the first viewer that shows where the hit is, and the hit in it.
     */
    public boolean selectHit(ModelNodeHit hit) {
        // The search runs in tab order, so the first viewer that can place the hit gets it.
        for (AbstractTransactionTabViewer viewer : shown) {
            if (viewer.getSearchOffset(hit) != null) {
                tabs.setSelectedComponent(viewer.getTabComponent());
                viewer.showHit(hit);
                return true;
            }
        }
        return false;
    }
}
