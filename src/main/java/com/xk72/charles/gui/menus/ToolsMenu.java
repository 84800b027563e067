/*
 * Builds the Tools menu from the context's user tool list, then appends fixed items that open the
 * import/export, profiles and gist publishing dialogs. Null entries in the list become separators.
 * GUI tools that support activation become check-box items, and other GUI tools become plain items
 * driven by the tool's action. Tools that are not CharlesGUITool instances get no item.
 */
package com.xk72.charles.gui.menus;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.actions.CharlesShowDialogAction;
import com.xk72.charles.gui.settings.GistIntegrationSettingsPanel;
import com.xk72.charles.gui.settings.ImportExportDialog;
import com.xk72.charles.gui.settings.ProfilesDialog;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.tools.CharlesGUITool;
import com.xk72.charles.gui.tools.ToolCheckBoxMenuItem;
import com.xk72.charles.tools.spi.lib.CharlesTool;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class ToolsMenu extends JMenu {

  public ToolsMenu(String text, final CharlesFrame frame) {
    super(text);
    CharlesContext context = CharlesContext.getInstance();
    for (CharlesTool charlesTool : context.getUserTools()) {
      if (charlesTool == null) {
        addSeparator();
        continue;
      }
      if (charlesTool instanceof CharlesGUITool) {
        CharlesGUITool tool = (CharlesGUITool) charlesTool;
        // Tools that can be switched on and off get a check box showing their active state; the
        // rest are just commands.
        if (tool.isSupportsActivate()) {
          add(new ToolCheckBoxMenuItem(tool, true));
        }
        else {
          JMenuItem item = new JMenuItem(tool.getAction());
          KeyStroke accelerator = tool.getAccelerator();
          // A tool without an accelerator returns null, and the item is then left with no
          // shortcut.
          if (accelerator != null) {
            item.setAccelerator(accelerator);
          }
          add(item);
        }
      }
    }

    // This separator is always added, whatever the tool list ended with.
    addSeparator();

    // Each anonymous action builds a new dialog in createDialog whenever it needs one; the three
    // fixed items differ only in dialog type and mnemonic.
    JMenuItem importExportMenuItem = new JMenuItem(new CharlesShowDialogAction("Import/Export Settings\u2026") {
      @Override
      public Window createDialog(ActionEvent actionEvent) {
        return new ImportExportDialog(frame, "Import/Export Settings");
      }
    });
    importExportMenuItem.setMnemonic('x');
    add(importExportMenuItem);

    JMenuItem profilesAction = new JMenuItem(new CharlesShowDialogAction("Profiles...") {
      @Override
      public Window createDialog(ActionEvent actionEvent) {
        return new ProfilesDialog(frame, "Profiles");
      }
    });
    profilesAction.setMnemonic('n');
    add(profilesAction);

    JMenuItem gistSettingsMenuItem = new JMenuItem(new CharlesShowDialogAction("Publish Gist Settings\u2026") {
      @Override
      public Window createDialog(ActionEvent actionEvent) {
        return new SettingsDialog(frame, "Publish Gist Settings", new GistIntegrationSettingsPanel());
      }
    });
    gistSettingsMenuItem.setMnemonic('g');
    add(gistSettingsMenuItem);
  }
}
