package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeConfig;
import com.xk72.charles.model.Transaction;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * "View Request As" and "View Response As": the viewer for a body chosen by hand, kept on the
 * transaction; Automatic goes back to the content type and the viewer mappings.
 */
public final class ViewAsTypeMenu extends JMenu implements MenuListener {

    private final TransactionProvider provider;
    private final String property;

    private ViewAsTypeMenu(String title, TransactionProvider provider, String property) {
        super(title);
        this.provider = provider;
        this.property = property;
        addMenuListener(this);
    }

    public static JMenu createRequestMenu(TransactionProvider provider) {
        return new ViewAsTypeMenu("View Request As", provider, TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY);
    }

    public static JMenu createResponseMenu(TransactionProvider provider) {
        return new ViewAsTypeMenu("View Response As", provider, TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY);
    }

    /**
     * The items are made when the menu opens, checked as the transaction shown then is.
     */
    @Override
    public void menuSelected(MenuEvent e) {
        // Rebuilt on every open so the checks follow the transaction shown now, not an earlier
        // one.
        removeAll();
        Transaction t = provider.getTransaction();
        // No transaction reads as no choice, so Automatic is checked.
        Object chosen = t != null ? t.getProperty(property) : null;
        ButtonGroup group = new ButtonGroup();
        add(item("Automatic", null, chosen == null, group));
        for (ViewerContentType type : ViewerContentType.values()) {
            // Checked only when the stored value is a config of this type; any other stored value
            // leaves every item unchecked, Automatic included.
            add(item(type.toString(), type, chosen instanceof ViewerContentTypeConfig && ((ViewerContentTypeConfig) chosen).getViewerContentType() == type, group));
        }
    }

    private JRadioButtonMenuItem item(String title, ViewerContentType type, boolean selected, ButtonGroup group) {
        JRadioButtonMenuItem item = new JRadioButtonMenuItem(title, selected);
        group.add(item);
        // Without a transaction every item is disabled, Automatic included.
        item.setEnabled(provider.getTransaction() != null);
        item.addActionListener(e -> choose(type));
        return item;
    }

    /**
     * Keeps the choice on the transaction and tells its listeners, so its views show it again.
     */
    void choose(ViewerContentType type) {
        // Asked again at the click rather than kept from when the menu opened.
        Transaction t = provider.getTransaction();
        if (t != null) {
            // Null removes the stored choice, which is what Automatic stands for.
            t.putProperty(property, type != null ? new ViewerContentTypeConfig(type) : null, true);
        }
    }

    @Override
    public void menuDeselected(MenuEvent e) {
    }

    @Override
    public void menuCanceled(MenuEvent e) {
    }
}
