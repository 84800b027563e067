/*
 * A switching menu whose four settings items are built once in the constructor and re-added by
 * addDefaultItems, so reset can clear and rebuild the menu without recreating them. The add and
 * addSeparator overrides track whether the last entry added was a separator, and drop any
 * separator that would directly follow another. The viewer mappings check box is kept in step with
 * its configuration by two listeners: one writes the configuration on click, and one updates the
 * tick when the configuration changes.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.actions.CharlesShowDialogAction;
import com.xk72.charles.gui.actions.SwitchingMenu;
import com.xk72.charles.gui.settings.FocusSettingsPanel;
import com.xk72.charles.gui.settings.HighlightSettingsPanel;
import com.xk72.charles.gui.settings.ProtobufSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class ViewMenu extends SwitchingMenu {

  /**
   * These fields hold the same item instances across every reset, so listeners and accelerators
   * set up in the constructor survive a rebuild.
   */
  private final JMenuItem highlightSettingsMenuItem;
  private final JMenuItem focusSettingsMenuItem;
  private final JMenuItem protobufSettingsMenuItem;
  private final JCheckBoxMenuItem viewerSettingsMenuItem;
  /**
   * True only right after a separator was added. The two add overrides and reset clear it; entries
   * placed through other JMenu methods, such as insert, do not.
   */
  private boolean lastIsSeparator = false;

  public ViewMenu(String s) {
    super(s);

    // The label is the bundle's "settings.highlight.name" text plus an ellipsis, while the dialog
    // title uses the same text without the ellipsis.
    JMenuItem menuItemHS = new JMenuItem(new CharlesShowDialogAction(CharlesContext.getInstance().getBundle().getString("settings.highlight.name") + "\u2026") {
      @Override
      public Window createDialog(ActionEvent actionEvent) {
        return new SettingsDialog(CharlesFrame.getInstance(), CharlesContext.getInstance().getBundle().getString("settings.highlight.name"), new HighlightSettingsPanel());
      }
    });
    menuItemHS.setMnemonic('h');
    menuItemHS.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
    highlightSettingsMenuItem = menuItemHS;

    JMenuItem menuItemFR = new JMenuItem(new CharlesShowDialogAction(CharlesContext.getInstance().getBundle().getString("settings.focussed.name") + "\u2026") {
      @Override
      public Window createDialog(ActionEvent actionEvent) {
        // The focus panel is given FocusedHosts' focus configuration, fetched when the dialog is
        // created.
        return new SettingsDialog(CharlesFrame.getInstance(), CharlesContext.getInstance().getBundle().getString("settings.focussed.name"), new FocusSettingsPanel(com.xk72.charles.gui.FocusedHosts.getInstance().getFocusConfiguration()));
      }
    });
    menuItemFR.setMnemonic('f');
    menuItemFR.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
    focusSettingsMenuItem = menuItemFR;

    JCheckBoxMenuItem mItemTV = new JCheckBoxMenuItem(new CharlesShowDialogAction(TransactionViewerContentTypeManager.getFeatureName() + "\u2026") {
      @Override
      public Window createDialog(ActionEvent actionEvent) {
        return new SettingsDialog(CharlesFrame.getInstance(), TransactionViewerContentTypeManager.getFeatureName(), new TransactionViewerContentTypeManager.SettingsPanel());
      }
    });
    TransactionViewerContentTypeManager.ViewerContentTypeMappingConfiguration cfg = TransactionViewerContentTypeManager.getMappingConfiguration();
    // The tick is set before the item listener is added on the next lines, so this initial
    // setSelected does not reach the toggle listener.
    mItemTV.setSelected(cfg.isToolEnabled());
    mItemTV.setMnemonic('v');
    mItemTV.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
    mItemTV.addItemListener(new ViewerMappingsToggleListener(mItemTV, cfg));
    // The configuration's property listener updates the tick when the mapping setting changes
    // elsewhere.
    cfg.addPropertyChangeListener(new ViewerMappingsMenuItemUpdater(mItemTV));
    viewerSettingsMenuItem = mItemTV;

    JMenuItem viewerMenuItemPS = new JMenuItem(new CharlesShowDialogAction("Protobuf Viewer Settings\u2026") {
      @Override
      public Window createDialog(ActionEvent actionEvent) {
        // The Protobuf dialog wraps whatever ProtobufSettingsPanel.createPanel returns.
        return new SettingsDialog(CharlesFrame.getInstance(), "Protobuf Viewer Settings", new ProtobufSettingsPanel().createPanel());
      }
    });
    viewerMenuItemPS.setMnemonic('p');
    viewerMenuItemPS.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() | InputEvent.SHIFT_DOWN_MASK));
    protobufSettingsMenuItem = viewerMenuItemPS;
  }

  public void reset() {
    // removeAll is not overridden, so the separator flag is cleared here; otherwise a menu that
    // last ended with a separator would skip the next one.
    removeAll();
    lastIsSeparator = false;
    addDefaultItems();
  }

  /**
   * Adds the settings items in a fixed order. The separator goes through the override, but because
   * the add just before it cleared the flag, it is always inserted.
   */
  public void addDefaultItems() {
    add(highlightSettingsMenuItem);
    add(focusSettingsMenuItem);
    add(viewerSettingsMenuItem);
    addSeparator();
    add(protobufSettingsMenuItem);
  }


  @Override
  public JMenuItem add(Action a) {
    // Clearing the flag lets the next addSeparator insert a separator after this item.
    lastIsSeparator = false;
    return super.add(a);
  }

  @Override
  public JMenuItem add(JMenuItem menuItem) {
    // JMenu.add(String) also routes through this overload, so items added by text clear the flag
    // as well.
    lastIsSeparator = false;
    return super.add(menuItem);
  }

  @Override
  public void addSeparator() {
    // Example: addSeparator() twice in a row yields one separator, while add(item) followed by
    // addSeparator() inserts a new one.
    if (lastIsSeparator) {
      return;
    }
    lastIsSeparator = true;
    super.addSeparator();
  }
}
