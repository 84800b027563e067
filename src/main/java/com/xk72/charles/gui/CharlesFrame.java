package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.export.SessionJsonImporter;
import com.xk72.charles.export.pcap.PcapImporter;
import com.xk72.charles.gui.find.AdvancedFindDialog;
import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.laf.FramesTabbedPaneUI;
import com.xk72.charles.gui.session.actions.ClearAction;
import com.xk72.charles.gui.session.actions.ClearOthersSequenceAction;
import com.xk72.charles.gui.session.actions.ClearSessionAction;
import com.xk72.charles.gui.session.actions.ComposeNewAction;
import com.xk72.charles.gui.session.actions.ExportSessionAction;
import com.xk72.charles.gui.session.actions.FindInNodesAction;
import com.xk72.charles.gui.session.nodelist.NodeSelectionListener;
import com.xk72.charles.gui.session.tables.DateTimeTableCellRenderer;
import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel;
import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel.ColumnType;
import com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel.CustomColumn;
import com.xk72.charles.gui.session.tables.HighlightTableCellRendererWrapper;
import com.xk72.charles.gui.session.tables.SessionSequenceSearch;
import com.xk72.charles.gui.session.tables.SessionSequenceView;
import com.xk72.charles.gui.session.tables.TransactionIconTableCellRenderer;
import com.xk72.charles.gui.session.tables.YesNoTableCellRenderer;
import com.xk72.charles.gui.utils.FileDialogs;
import com.xk72.charles.gui.utils.FormUtils;
import com.xk72.charles.gui.utils.TableUtils;
import com.xk72.charles.gui.actions.ActionRegistry;
import com.xk72.charles.gui.menus.ProxyMenu;
import com.xk72.charles.gui.menus.SaveSSLCACertificateAction;
import com.xk72.charles.gui.menus.ToolsMenu;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.actions.CharlesShowDialogAction;
import com.xk72.charles.gui.settings.AccessControlSettingsPanel;
import com.xk72.charles.gui.settings.DNSSettingsPanel;
import com.xk72.charles.gui.settings.ExternalDNSResolverSettingsPanel;
import com.xk72.charles.gui.settings.ExternalProxySettingsPanel;
import com.xk72.charles.gui.settings.ProxySettingsPanel;
import com.xk72.charles.gui.settings.RecordingSettingsPanel;
import com.xk72.charles.gui.settings.RemoteControlSettingsPanel;
import com.xk72.charles.gui.settings.SSLProxyingSettingsPanel;
import com.xk72.charles.gui.settings.SettingsDialog;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.gui.transaction.frames.TransactionViews;
import com.xk72.charles.gui.utils.UIUtils;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.unsafe.TerminationHooks;
import com.xk72.charles.windows.WindowsIconUtils;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.util.ExceptionMessages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The main window: a tab for each open session, which shows its transactions in the sequence table
 * with a search field, and below the tabs the view of the selected rows that other parts of the
 * program show there (see {@link #addSelectionListener} and {@link #setView}). Recording goes into
 * the session of the tab shown.
 */
public class CharlesFrame extends JFrame {

    /**
     * Told of the rows selected in the session tab shown, on the Swing event thread.
     */
    public interface SelectionListener {

        /**
         * The selection changed, or another tab was shown.
         *
         * @param session selects nodes in that tab; it is the NodeSelectionListener to give the
         *        views
         * @param nodes the selected nodes, in the order of the rows; none when nothing is selected
         */
        void nodesSelected(NodeSelectionListener session, ModelNode[] nodes);

        /**
         * The user chose a find hit; its transaction has been selected (nodesSelected was told).
         */
        default void hitSelected(NodeSelectionListener session, ModelNodeHit hit) {
        }
    }

    private static CharlesFrame instance;

    private final JTabbedPane tabs;
    private final JPanel viewArea = new JPanel(new BorderLayout());
    /**
     * Copy-on-write, so a listener added while the others are being told does not disturb the loop
     * that fires them.
     */
    private final List<SelectionListener> selectionListeners = new CopyOnWriteArrayList<>();
    /**
     * Written on the event thread in tabChanged and read by the Recorder, so it is volatile.
     */
    private volatile Session session;
    /**
     * Off until the frame is set up; the constructor turns it on.
     */
    private volatile boolean recording;
    /**
     * Only grows: numbers of closed tabs are not reused.
     */
    private int sessionCount;
    private final ActionRegistry registry = new ActionRegistry();
    private final Map<NodeSelectionListener, TransactionViews> views = new HashMap<>();
    /**
     * The lambda runs only when the action is used, so the tab is looked up then, not when this
     * field is made.
     */
    private final ActionSwitchboard actionSwitchboard = new ActionSwitchboard(() -> ((SessionTab) getSessionTabs().getSelectedComponent()).selectedNodes(),
            validation -> addSession(validation, "Validation"));

    /*
     * The settings dialogs of the Proxy menu.
     */
    public final Action recordingSettingsAction = settingsAction("Recording Settings", RecordingSettingsPanel::new);
    public final Action sslSettingsAction = settingsAction("SSL Proxying Settings", SSLProxyingSettingsPanel::new);
    public final Action proxySettingsAction = settingsAction("Proxy Settings", ProxySettingsPanel::new);
    public final Action dnsSettingsAction = settingsAction("DNS Settings", DNSSettingsPanel::new);
    public final Action accessControlSettingsAction = settingsAction("Access Control Settings", AccessControlSettingsPanel::new);
    public final Action externalProxySettingsAction = settingsAction("External Proxy Settings", ExternalProxySettingsPanel::new);
    public final Action externalDnsResolverSettingsAction = settingsAction("External DNS Resolver Settings", ExternalDNSResolverSettingsPanel::new);
    public final Action remoteControlSettingsAction = settingsAction("Remote Control Settings", RemoteControlSettingsPanel::new);

    public CharlesFrame(CharlesContext ctx, Session session) {
        super(ctx.getBundle().getString("frame.title") + " " + ctx.getVersionName());
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(1000, 700);
        setLocationByPlatform(true);
        WindowsIconUtils.setWindowIcon(this);
        // JTabbedPane calls updateUI from its own constructor and again on a look-and-feel change,
        // so the close listener is set on every new UI.
        tabs = new JTabbedPane() {
            @Override
            public void updateUI() {
                FramesTabbedPaneUI ui = new FramesTabbedPaneUI();
                ui.setTabCloseListener(CharlesFrame.this::closeSession);
                setUI(ui);
            }
        };
        tabs.addChangeListener(e -> tabChanged());
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tabs, viewArea);
        split.setResizeWeight(0.6);
        UIUtils.styleSplitPane(split);
        add(split);
        // the tools of the menus find the frame through getInstance
        instance = this;
        setJMenuBar(createMenuBar());
        // the selection of each tab is shown in its transaction views, below the tabs
        addSelectionListener(new SelectionListener() {
            @Override
            public void nodesSelected(NodeSelectionListener tab, ModelNode[] nodes) {
                // One TransactionViews per tab, made on its first selection and dropped in
                // closeSession.
                TransactionViews shown = views.computeIfAbsent(tab, t -> new TransactionViews(t, registry));
                setView(shown.getComponent());
                shown.show(nodes);
            }

            @Override
            public void hitSelected(NodeSelectionListener tab, ModelNodeHit hit) {
                views.get(tab).selectHit(hit);
            }
        });
        // Adding the tab selects it, which sets session through tabChanged before the Recorder can
        // be called.
        addSession(session, null);
        ctx.getProxyManager().addProxyListener(new Recorder());
        ctx.getProxyManager().getServer().setLocalServer(new RemoteControl(ctx, this));
        // Any change to the recording settings applies the transaction limit to every tab again.
        recordingConfiguration().addPropertyChangeListener(e -> {
            for (int i = 0; i < tabs.getTabCount(); i++) {
                ((SessionTab) tabs.getComponentAt(i)).view.setMaxNodes(recordingConfiguration().getMaxTransactions());
            }
        });
        setRecording(true);
    }

    /**
     * The panel supplier is called in each createDialog, so every dialog made gets a new panel.
     */
    private Action settingsAction(String title, Supplier<SettingsPanel> panel) {
        return new CharlesShowDialogAction(title + "\u2026") {
            @Override
            public Window createDialog(ActionEvent e) {
                return new SettingsDialog(CharlesFrame.this, title, panel.get());
            }
        };
    }

    private static RecordingConfiguration recordingConfiguration() {
        return CharlesContext.getInstance().getConfiguration().getToolConfiguration(RecordingConfiguration.class);
    }

    /**
     * Whether the traffic through the proxy goes into the session of the tab shown.
     */
    public boolean isRecording() {
        return recording;
    }

    /**
     * Turns recording on or off; the property "recording" tells of the change.
     */
    public void setRecording(boolean recording) {
        boolean old = this.recording;
        this.recording = recording;
        // No event goes out when the value is unchanged.
        firePropertyChange("recording", old, recording);
    }

    /**
     * Removes all the transactions from the session of the tab shown.
     */
    void clearSession() {
        // Read once, so a tab switched meanwhile does not change which session is cleared; the
        // children are copied under the session's monitor because remove changes that list while
        // the loop runs.
        Session cleared = session;
        List<ModelNode> children;
        synchronized (cleared) {
            children = new ArrayList<>(cleared.getChildren());
        }
        for (ModelNode child : children) {
            child.remove();
        }
    }

    public static CharlesFrame getInstance() {
        return instance;
    }

    /**
     * The session of the tab shown, which the proxy records into.
     */
    public Session getSession() {
        return session;
    }

    /**
     * Selects nodes in the tab shown.
     */
    public NodeSelectionListener getNavigator() {
        // Once the constructor has run a tab is always shown, since closing the last one opens
        // another.
        return (SessionTab) tabs.getSelectedComponent();
    }

    /**
     * The sequence table of the tab shown.
     */
    public JTable getSequenceTable() {
        return ((SessionTab) tabs.getSelectedComponent()).table;
    }

    /**
     * The actions that act on the selection of the tab shown.
     */
    public ActionSwitchboard getActionSwitchboard() {
        return actionSwitchboard;
    }

    public JTabbedPane getSessionTabs() {
        return tabs;
    }

    public void addSelectionListener(SelectionListener listener) {
        selectionListeners.add(listener);
    }

    /**
     * Shows the component in the area below the session tabs, in place of the one shown there;
     * null empties the area.
     */
    public void setView(Component view) {
        // The area may already be showing, so it is laid out and painted again after the swap.
        viewArea.removeAll();
        if (view != null) {
            viewArea.add(view);
        }
        viewArea.revalidate();
        viewArea.repaint();
    }

    /**
     * Opens the file in a new session tab, by its kind: the program's own session file (.chls), a
     * JSON session (.chlsj) or a packet capture (.pcap).
     */
    public void openFile(File file) throws IOException {
        // Lower-cased with Locale.ROOT so the match does not depend on the default locale, and
        // "X.PCAP" opens as ".pcap".
        String name = file.getName().toLowerCase(Locale.ROOT);
        Session opened;
        if (name.endsWith(".chls")) {
            try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(file))))) {
                // A file holding another class, or one whose class is unknown, is reported as an
                // IOException like other read failures.
                opened = (Session) in.readObject();
            } catch (ClassNotFoundException | ClassCastException e) {
                throw new IOException("Not a session file: " + file.getName(), e);
            }
        } else if (name.endsWith(".chlsj")) {
            opened = new SessionJsonImporter().importSession(file, null);
        } else if (name.endsWith(".pcap")) {
            opened = PcapImporter.importSession(file, null);
        } else {
            throw new IOException("Not a kind of file that can be opened: " + file.getName());
        }
        // The file is read on the calling thread; only adding the tab goes to the event thread.
        UIUtils.runOnEventThread(() -> addSession(opened, file.getName()));
    }

    private JMenuBar createMenuBar() {
        // The platform's menu shortcut modifier, Command on macOS and Ctrl elsewhere.
        int shortcut = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        JMenu file = new JMenu("File");
        file.add(new AbstractAction("Open\u2026") {
            @Override
            public void actionPerformed(ActionEvent e) {
                open();
            }
        }).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, shortcut));
        file.add(new AbstractAction("Export Session\u2026") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Exports the session of the tab shown when chosen, under that tab's title.
                new ExportSessionAction(session, tabs.getTitleAt(tabs.getSelectedIndex())).actionPerformed(e);
            }
        });
        file.addSeparator();
        file.add(new ClearSessionAction() {
            {
                putValue(NAME, "Clear Session");
            }

            @Override
            protected void clear() {
                clearSession();
            }

            @Override
            protected String getTitle() {
                return tabs.getTitleAt(tabs.getSelectedIndex());
            }
        });
        JMenuBar bar = new JMenuBar();
        bar.add(file);
        ViewMenu view = new ViewMenu("View");
        view.reset();
        bar.add(view);
        // The view menu is registered under "view" in the registry that every TransactionViews is
        // given.
        registry.put("view", view);
        bar.add(new ProxyMenu("Proxy", this));
        bar.add(new ToolsMenu("Tools", this));
        JMenu help = new JMenu("Help");
        help.add(new SaveSSLCACertificateAction());
        bar.add(help);
        return bar;
    }

    private void open() {
        JFileChooser chooser = FileDialogs.getConfiguredFileChooser();
        chooser.addChoosableFileFilter(new ExtensionFileFilter("chls", "Charles Session File"));
        chooser.addChoosableFileFilter(new ExtensionFileFilter("chlsj", "JSON Session File"));
        chooser.addChoosableFileFilter(new ExtensionFileFilter("pcap", "Packet Capture File"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                openFile(chooser.getSelectedFile());
            } catch (IOException | RuntimeException e) {
                CharlesContext.getInstance().error("Failed to open " + chooser.getSelectedFile().getName() + ": " + ExceptionMessages.getMessage(e));
            }
        }
    }

    /**
     * A new tab for the session, shown; a null title numbers it.
     */
    private void addSession(Session session, String title) {
        // The tab starts with the configured transaction limit, and its session's highlights are
        // watched from now on.
        SessionTab tab = new SessionTab(session);
        tab.view.setMaxNodes(recordingConfiguration().getMaxTransactions());
        HighlightManager.getInstance().watch(session);
        // A null title gives "Session 1", "Session 2" and so on.
        tabs.addTab(title != null ? title : "Session " + ++sessionCount, tab);
        // Selecting the tab calls tabChanged, which makes it the session recorded into.
        tabs.setSelectedComponent(tab);
    }

    /**
     * Closes the session of the tab. When none is left a new one is opened, to record into.
     */
    private void closeSession(int index) {
        SessionTab tab = (SessionTab) tabs.getComponentAt(index);
        // Unhooked first so the closed session no longer updates the table that is going away.
        tab.session.removeModelDescendantListener(tab.view);
        if (tab.findDialog != null) {
            tab.findDialog.dispose();
        }
        views.remove(tab);
        // Removing the tab shown selects another and sets session through tabChanged; when none is
        // left, session keeps the closed one until the new tab below replaces it.
        tabs.remove(index);
        if (tabs.getTabCount() == 0) {
            addSession(new Session(), null);
        }
    }

    private void tabChanged() {
        SessionTab tab = (SessionTab) tabs.getSelectedComponent();
        if (tab != null) {
            session = tab.session;
            tab.fireSelection();
        }
    }

    /**
     * The menu of the sequence table for the rows selected in the tab shown: Clear, Clear Others,
     * Find In… the first of them, and Compose New….
     */
    JPopupMenu createSequencePopup() {
        SessionTab tab = (SessionTab) tabs.getSelectedComponent();
        ModelNode[] nodes = tab.selectedNodes();
        JPopupMenu menu = new JPopupMenu();
        menu.add(new ClearAction(nodes)).setEnabled(nodes.length > 0);
        menu.add(new ClearOthersSequenceAction(nodes)).setEnabled(nodes.length > 0);
        menu.addSeparator();
        // One find dialog per tab, made on first use and disposed in closeSession.
        if (tab.findDialog == null) {
            tab.findDialog = new AdvancedFindDialog(this, tab.session, tab);
        }
        // Find In starts from the first selected row, and is disabled with no selection, when null
        // is passed.
        menu.add(new FindInNodesAction(tab.findDialog, nodes.length > 0 ? nodes[0] : null)).setEnabled(nodes.length > 0);
        menu.add(new ComposeNewAction(tab.session));
        return menu;
    }

    /**
     * Asks for a request or response header and adds a column of its values to the sequence tables.
     */
    private void addHeaderColumn(ExtensibleSessionSequenceTableModel model) {
        JComboBox<ColumnType> type = new JComboBox<>(ColumnType.values());
        JTextField header = new JTextField(20);
        JPanel form = new JPanel(FormUtils.formLayout());
        form.add(new JLabel("Type:"));
        form.add(type);
        form.add(new JLabel("Header:"));
        form.add(header);
        // Cancel or a blank header adds nothing; the header is trimmed, so "  X-Id " becomes
        // "X-Id".
        if (JOptionPane.showConfirmDialog(this, form, "Add Header Column", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION
                && !header.getText().trim().isEmpty()) {
            CustomColumn column = new CustomColumn();
            column.setType((ColumnType) type.getSelectedItem());
            column.setParameter(header.getText().trim());
            column.setDisplayName(column.getType().getDisplayPrefix() + " " + column.getParameter());
            model.addColumn(column);
            columnsChanged(model);
        }
    }

    /**
     * The header columns are one list for every sequence table: the other tables take the change
     * too, and it is saved.
     */
    private void columnsChanged(ExtensibleSessionSequenceTableModel changed) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            ExtensibleSessionSequenceTableModel model = (ExtensibleSessionSequenceTableModel) ((SessionTab) tabs.getComponentAt(i)).view.getTableModel();
            // The changed model is skipped; each other one gets a structure change, which its
            // tab's listener answers by rebuilding its columns.
            if (model != changed) {
                model.fireTableStructureChanged();
            }
        }
        // Saved here because every sequence table shares the one column list.
        CharlesContext.getInstance().saveConfig();
    }

    private void fireHitSelected(SessionTab tab, ModelNodeHit hit) {
        for (SelectionListener listener : selectionListeners) {
            listener.hitSelected(tab, hit);
        }
    }

    /**
     * A session's tab: its sequence table with the search field. It selects the rows of the nodes
     * it is asked to.
     */
    private final class SessionTab extends JPanel implements NodeSelectionListener {

        final Session session;
        final SessionSequenceView view;
        final SessionSequenceSearch search;
        final JTable table;
        AdvancedFindDialog findDialog;

        SessionTab(Session session) {
            super(new BorderLayout());
            this.session = session;
            view = new SessionSequenceView(session, this);
            search = new SessionSequenceSearch(view);
            table = search.getTable();
            // Off because setUpColumns builds the columns; otherwise a structure change would have
            // the table recreate them all in model order, without the highlight renderers.
            table.setAutoCreateColumnsFromModel(false);
            table.setDefaultRenderer(ModelNode.class, new TransactionIconTableCellRenderer());
            table.setDefaultRenderer(Date.class, new DateTimeTableCellRenderer());
            table.setDefaultRenderer(Boolean.class, new YesNoTableCellRenderer());
            setUpColumns();
            view.getTableModel().addTableModelListener(e -> {
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    // Later, so the columns are rebuilt once the structure change has reached
                    // every listener.
                    SwingUtilities.invokeLater(this::setUpColumns);
                }
            });
            table.getSelectionModel().addListSelectionListener(e -> {
                // Fires once when a drag selection settles, not on every step of it.
                if (!e.getValueIsAdjusting()) {
                    fireSelection();
                }
            });
            // the spare width is shared out by the columns' grow weights once the table has a width
            table.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    TableUtils.fitColumnWidths(table);
                }
            });
            // Both press and release are checked because the popup trigger comes on press on some
            // platforms and on release on others.
            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    showPopup(e);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    showPopup(e);
                }
            });
            table.getTableHeader().addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    showHeaderPopup(e);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    showHeaderPopup(e);
                }
            });
            add(search.getComponent());
        }

        /**
         * The columns that the model shows at first, in their places, with their renderers, each
         * wrapped to show the node's highlight.
         */
        private void setUpColumns() {
            ExtensibleSessionSequenceTableModel model = (ExtensibleSessionSequenceTableModel) view.getTableModel();
            TableColumnModel columns = table.getColumnModel();
            // a column being dragged in the header is one of those replaced
            table.getTableHeader().setDraggedColumn(null);
            while (columns.getColumnCount() > 0) {
                columns.removeColumn(columns.getColumn(0));
            }
            // Negative positions are hidden; the rest are added by position. For positions {2, -1,
            // 0, 1} the sort gives model indexes 1, 2, 3, 0, and the columns added are 2, 3, 0.
            int[] positions = model.getInitialPositions();
            Integer[] order = new Integer[positions.length];
            Arrays.setAll(order, i -> i);
            Arrays.sort(order, Comparator.comparingInt(i -> positions[i]));
            for (int i : order) {
                if (positions[i] >= 0) {
                    TableColumn column = new TableColumn(i);
                    column.setHeaderValue(model.getColumnName(i));
                    columns.addColumn(column);
                }
            }
            // Renderers are wrapped after styling, so each wrapper holds the renderer styleTable
            // left: the column's own, or the table's default for the column's class.
            TableUtils.styleTable(table);
            for (int i = 0; i < columns.getColumnCount(); i++) {
                TableColumn column = columns.getColumn(i);
                TableCellRenderer renderer = column.getCellRenderer() != null ? column.getCellRenderer() : table.getDefaultRenderer(model.getColumnClass(column.getModelIndex()));
                column.setCellRenderer(new HighlightTableCellRendererWrapper(renderer));
            }
            // a new sorter, so the sorter's columns follow the model's
            table.setRowSorter(view.createRowSorter());
            // Run again once the new sorter is set.
            search.search();
            TableUtils.fitColumnWidths(table);
        }

        ModelNode[] selectedNodes() {
            int[] rows = table.getSelectedRows();
            ModelNode[] nodes = new ModelNode[rows.length];
            for (int i = 0; i < rows.length; i++) {
                // Sorting reorders the view rows, so each is turned into a model row, whose column
                // -1 gives the node.
                nodes[i] = (ModelNode) table.getModel().getValueAt(table.convertRowIndexToModel(rows[i]), -1);
            }
            return nodes;
        }

        void fireSelection() {
            // Only the tab shown tells the listeners; a hidden tab's selection is told when
            // tabChanged shows it.
            if (tabs.getSelectedComponent() == this) {
                ModelNode[] nodes = selectedNodes();
                for (SelectionListener listener : selectionListeners) {
                    listener.nodesSelected(this, nodes);
                }
            }
        }

        private void showPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                int row = table.rowAtPoint(e.getPoint());
                // A popup over an unselected row selects only that row; over a selected row the
                // selection stays as it is.
                if (row >= 0 && !table.isRowSelected(row)) {
                    table.setRowSelectionInterval(row, row);
                }
                createSequencePopup().show(table, e.getX(), e.getY());
            }
        }

        private void showHeaderPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                ExtensibleSessionSequenceTableModel model = (ExtensibleSessionSequenceTableModel) view.getTableModel();
                int column = table.getTableHeader().columnAtPoint(e.getPoint());
                // -1 when no column is under the pointer, which leaves Remove disabled; only
                // columns at or past the base count, the added header columns, can be removed.
                int modelIndex = column >= 0 ? table.convertColumnIndexToModel(column) : -1;
                JPopupMenu menu = new JPopupMenu();
                menu.add("Add Header Column\u2026").addActionListener(a -> addHeaderColumn(model));
                JMenuItem remove = menu.add("Remove Column");
                remove.setEnabled(modelIndex >= model.getBaseColumnCount());
                remove.addActionListener(a -> {
                    model.removeColumn(modelIndex);
                    columnsChanged(model);
                });
                menu.show(table.getTableHeader(), e.getX(), e.getY());
            }
        }

        /**
         * Selects the node's row. While the list adds a node, only one that asks for it is
         * selected, as a composed request is.
         */
        @Override
        public boolean select(ModelNode node) {
            // The view is given this tab before search is assigned, so select can run while search
            // is still null. And binds tighter than or: while the view is updating, only a node
            // whose "Select" property is true is selected.
            if (search == null || view.isUpdating() && !Boolean.TRUE.equals(node.getProperty("Select"))) {
                return false;
            }
            return search.select(node);
        }

        @Override
        public void select(ModelNodeHit hit) {
            if (select(hit.getNode())) {
                fireHitSelected(this, hit);
            }
        }
    }

    /**
     * Files each transaction through the proxy in the session while recording is on, from the
     * moment its URL is known, and keeps the session told of its progress.
     */
    private final class Recorder extends ProxyAdapter {

        @Override
        public void receivedRequestURL(ProxyEvent event) {
            // Filed only when recording and not already in a parent; a transaction that is not
            // filed still tells of its change.
            if (recording && event.getParent() == null) {
                // Goes into the session of the tab shown at the moment the URL arrives.
                session.addTransaction(event);
            } else {
                event.fireChanged();
            }
        }

        /**
         * A CONNECT has no URL: it is filed once its address is known, so that one that fails shows.
         */
        @Override
        public void receivedRequestAddress(ProxyEvent event) {
            if ("CONNECT".equals(event.getMethod())) {
                // Goes the same way as a URL, so the parent check keeps it from being filed twice.
                receivedRequestURL(event);
            }
        }

        @Override
        public void receivedResponseHeader(ProxyEvent event) {
            event.fireChanged();
        }

        @Override
        public void requestComplete(ProxyEvent event) {
            event.fireChanged();
        }

        @Override
        public void requestFailed(ProxyEvent event) {
            event.fireChanged();
        }

        @Override
        public void requestDiscarded(ProxyEvent event) {
            // A transaction that was never filed has no parent and is left alone.
            ModelNode parent = event.getParent();
            if (parent != null) {
                parent.removeChild(event);
            }
        }
    }

    /**
     * Starts the program, with the settings kept in .xk72-proxy.xml in the user's home directory.
     */
    public static void main(String[] args) throws Exception {
        CharlesContext ctx = new CharlesContext(new File(System.getProperty("user.home"), ".xk72-proxy.xml"));
        // the splash shows until the main window is up
        SplashHolder splash = new SplashHolder();
        SwingUtilities.invokeAndWait(() -> {
            // The look and feel is set before the splash and the frame are made, so both use it.
            UIUtils.applyLookAndFeel(null, null);
            new SplashShower(splash).run();
        });
        // painting comes after other events: the splash paints while the event thread is free
        Thread.sleep(100);
        // the proxy starts once the window's recorder is registered, so the first requests are recorded
        SwingUtilities.invokeAndWait(() -> {
            CharlesFrame frame = new CharlesFrame(ctx, new Session());
            frame.setVisible(true);
            // The splash is closed only after the frame is showing.
            splash.splashWindow.dispose();
            // SIGTERM/SIGINT ask first while the window shows; on yes the proxy stops and the program exits
            TerminationHooks.installHook(new TerminationPrompt(frame, ctx.getProxyManager()));
            // a tray icon whose item hides and shows the window, where the system has a tray
            TrayInstaller.install(frame);
        });
        ctx.getProxyManager().start();
    }
}
