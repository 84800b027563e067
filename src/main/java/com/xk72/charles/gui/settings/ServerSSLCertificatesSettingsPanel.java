/*
 * Builds the settings panel for imported server SSL certificates: a table over the SSL manager's
 * certificate store, with buttons to import PEM or P12 files and to remove selected rows. The
 * table model wraps the same store that the store form at the bottom is built from. Listeners on
 * the table's selection and model keep the Remove button's enabled state current, and Delete or
 * Backspace run that same Remove action. save does nothing beyond returning true.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.utils.FormUtils;
import com.xk72.charles.gui.utils.TableUtils;
import com.xk72.charles.gui.utils.UIUtils;
import com.xk72.charles.ssl.CertificateStore;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.violetlib.vaquaclient.JTableWithMargins;

public class ServerSSLCertificatesSettingsPanel extends SettingsPanel {
  final ImportCertificateHelper.CertificatesTableModel tableModel;

  public ServerSSLCertificatesSettingsPanel() {
    super(CharlesContext.getInstance().getBundle().getString("settings.importedSSLCertificates.name"));
    setHelp(ctx.getBundle().getString("settings.importedSSLCertificates.help"));
    final CertificateStore certificateStore = ctx.getSSLManager().getCertificateStore();
    // The model reads from the certificate store, which is also passed to createStoreForm further
    // down.
    tableModel = new ImportCertificateHelper.CertificatesTableModel(certificateStore);
    final JTableWithMargins table = new JTableWithMargins(tableModel) {
      @Override
      public void doLayout() {
        // Column widths are refitted before every layout pass, so they follow the current rows
        // rather than sizes fixed at construction.
        TableUtils.fitColumnWidths(this);
        super.doLayout();
      }
    };
    UIUtils.fillViewportHeight(table);
    table.addMouseListener(new CertificatePopupListener(table));
    TableUtils.styleTable(table);

    tableModel.addTableModelListener(new AddedRowSelector(table));

    final JPanel contentPanel = new JPanel(new MigLayout("wrap,fill,ins 0", "[fill,grow]", "[][100lp,fill][]"));
    contentPanel.add(FormUtils.smallTextArea(ctx.getBundle().getString("settings.importedSSLCertificates.blurb")));
    // The scroll pane's width is set from the table's preferred width at this point, which is
    // after the table has been styled.
    contentPanel.add(new JScrollPane(table), "push,width " + table.getPreferredSize().width + "px");
    final JButton importPemButton = new JButton(new AbstractAction("Import PEM") {
      @Override
      public void actionPerformed(ActionEvent e) {
        ImportCertificateHelper.importPem(ServerSSLCertificatesSettingsPanel.this, new CertificateAdder(this));
      }
    });
    final JButton importP12Button = new JButton(new AbstractAction("Import P12") {
      @Override
      public void actionPerformed(ActionEvent e) {
        ImportCertificateHelper.importP12(ServerSSLCertificatesSettingsPanel.this, new P12CertificateAdder(this));
      }
    });
    final JButton removeButton = new JButton(new AbstractAction("Remove") {
      @Override
      public void actionPerformed(ActionEvent e) {
        int[] selectedRows = table.getSelectedRows();
        // An empty selection does nothing.
        if (selectedRows.length > 0) {
          // The selection is cleared before rows are removed, so no selected view row is left
          // pointing at a row that no longer exists.
          table.clearSelection();
          // Both view and model indexes are passed, because sorting can make them differ; for
          // example, view row 0 may be model row 3.
          tableModel.removeRows(selectedRows, java.util.Arrays.stream(selectedRows).map(table::convertRowIndexToModel).toArray());
        }
      }
    });
    // The button starts disabled because nothing is selected yet.
    removeButton.setEnabled(false);
    table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("DELETE"), "delete");
    table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("BACK_SPACE"), "delete");
    // Both keys map to the button's own Action, so a key press is ignored whenever the button is
    // disabled.
    table.getActionMap().put("delete", removeButton.getAction());
    // Both a selection listener and a model listener are needed, since removability changes when
    // the selection moves and also when rows are added or removed.
    table.getSelectionModel().addListSelectionListener(new RemoveButtonSelectionListener(removeButton, table));
    table.getModel().addTableModelListener(new RemoveButtonTableListener(removeButton, table));
    final JPanel importButtonsPanel = new JPanel(new MigLayout("fill,ins 0", "[center]"));
    importButtonsPanel.add(importPemButton, "split,wmin button");
    importButtonsPanel.add(importP12Button, "wmin button");
    importButtonsPanel.add(removeButton, "wmin button");
    contentPanel.add(importButtonsPanel);
    final Component form = ImportCertificateHelper.createStoreForm(certificateStore, contentPanel);
    add(form, "grow,push");
    contentPanel.addComponentListener(new ShownFormUpdater(this));
  }

  /**
   * True when at least one selected row is removable; false for an empty selection. The model must
   * be an EditableRowsTableModel or the cast fails.
   */
  static <T> boolean hasRemovableRows(JTable table) {
    // The selected indexes go straight to isRemovable, and the first removable row ends the loop.
    final int[] selectedRows = table.getSelectedRows();
    final com.xk72.charles.gui.lib.table.EditableRowsTableModel model = (com.xk72.charles.gui.lib.table.EditableRowsTableModel)table.getModel();
    for (int selectedRow : selectedRows) {
      if (model.isRemovable(selectedRow))
        return true;
    }
    return false;
  }

  public void updateForm() {
  }

  @Override
  public boolean save() {
    return true;
  }

  /**
   * Used as a popup menu item. It forwards its certificate entry and the mouse event that opened
   * the popup to the owning listener's showCertificate.
   */
  static class ShowCertificateAction extends AbstractAction {
    final com.xk72.keystore.KeyEntry cert;
    final MouseEvent mouseEvent;
    final CertificatePopupListener owner;

    ShowCertificateAction(CertificatePopupListener owner, String name, com.xk72.keystore.KeyEntry cert, MouseEvent mouseEvent) {
      super(name);
      this.owner = owner;
      this.cert = cert;
      this.mouseEvent = mouseEvent;
    }

    public void actionPerformed(ActionEvent event) {
      this.owner.showCertificate(this.cert, this.mouseEvent);
    }
  }
}
