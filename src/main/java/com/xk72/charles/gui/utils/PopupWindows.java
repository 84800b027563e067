/*
 * Holds two unrelated pieces. Static helpers build modal dialogs: buildDialog lays out content and
 * an optional toolbar and centres the dialog on a point or on the parent. It keeps the dialog's
 * corner inside the screen margins, then setupDialog makes closing dispose and pins the minimum
 * size. The show methods add OK/Cancel buttons or key bindings and make the dialog visible. An
 * instance is a side-by-side diff view: setDiff turns two item arrays and their hunks into one
 * list of DiffLine rows shared by both JLists. getComponent returns the split pane that shows them
 * with synchronized scrolling.
 */
package com.xk72.charles.gui.utils;

import com.xk72.amf.rpc.AMFRPC;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.transaction.diff.DiffLine;
import com.xk72.charles.gui.transaction.diff.DiffLineCellRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.textdiff.util.diff.DiffHunk;

public final class PopupWindows {

    /**
     * Both lists show the same DiffLine rows, one model each, so row i lines up on both sides.
     */
    private final JList<DiffLine> leftList = new JList<>();
    private final JList<DiffLine> rightList = new JList<>();

    private final DefaultListModel<DiffLine> leftModel;
    private final DefaultListModel<DiffLine> rightModel;

    /**
     * The component handed out by getComponent; each list sits in its own scroll pane inside it.
     */
    private final JSplitPane splitPane;

    /**
     * Shortcut with no focus component and no extra buttons.
     */
    public static JDialog showDialog(final String title, final Component component, final ActionListener okListener, final Component parent) {
        return showButtonDialog(title, component, null, okListener, null, parent);
    }

    public static JDialog showButtonDialog(final String title, final Component component, final Component component2, final ActionListener okListener, final JButton[] additionalButtons, final Component parent) {
        final JPanel mainPanel = new JPanel();
        mainPanel.setLayout(FormUtils.defaultLayout());

        final JPanel dialogPanel = new JPanel(FormUtils.columnLayout(null, false, false));
        dialogPanel.add(component, "push");
        mainPanel.add(dialogPanel, "push, grow");

        final JPanel buttonPanel = new JPanel(new MigLayout("fillx,ins 0", "[]", "[]"));
        if (additionalButtons != null) {
            for (final JButton b : additionalButtons) {
                // MigLayout button tags; "left", "cancel" and "ok" let the layout order the
                // buttons for the platform.
                buttonPanel.add(b, "tag left");
            }
        }
        final JButton cancelButton = new JButton("Cancel");
        cancelButton.setRequestFocusEnabled(true);
        buttonPanel.add(cancelButton, "tag cancel,split");
        final JButton okButton = new JButton("OK");
        okButton.setRequestFocusEnabled(true);
        buttonPanel.add(okButton, "tag ok");
        mainPanel.add(buttonPanel);
        final JDialog dialog = buildDialog(title, mainPanel, null, parent, null);
        // Enter presses OK through the root pane's default button.
        dialog.getRootPane().setDefaultButton(okButton);
        // Cancel only disposes; OK is routed through OkActionListener together with the caller's
        // listener and the dialog.
        cancelButton.addActionListener(new DisposeListener(dialog));
        okButton.addActionListener(new OkActionListener(okListener, dialog));
        // Escape disposes like Cancel, so okListener does not run.
        bindEscapeToDispose(dialog);

        if (component2 != null) {
            // Focus is requested once the dialog is shown; before that it has no window to go to.
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    component2.requestFocusInWindow();
                }
            });
        }

        // The dialog is modal, so this call blocks until it closes; listeners have to be attached
        // before this point.
        dialog.setVisible(true);
        return dialog;
    }

    public static JDialog showDialogAt(final String title, final Component component, final Component parent, final Point at) {
        return showDialogWithToolBar(title, component, null, parent, at);
    }

    /**
     * With no OK button, both Escape and Enter simply dispose the dialog.
     */
    public static JDialog showDialogWithToolBar(final String title, final Component component, final JToolBar toolBarOrNull, final Component parent, final Point at) {
        final JDialog dialog = buildDialog(title, component, toolBarOrNull, parent, at);
        bindEscapeAndEnterToDispose(dialog);
        dialog.setVisible(true);
        return dialog;
    }

    private static JDialog buildDialog(final String title, final Component component, final JToolBar toolBarOrNull, final Component parent, final Point requestAt) {
        // With no parent the main frame owns the dialog; an owner window that is not a Frame, such
        // as another dialog, gives a null owner.
        final Window parentWindowAncestor = parent != null ? SwingUtilities.getWindowAncestor(parent) : CharlesFrame.getInstance();
        final Frame ownerFrame = parentWindowAncestor != null && parentWindowAncestor instanceof Frame ? (Frame) parentWindowAncestor : null;
        // Created modal, which is why setVisible(true) in the show methods blocks.
        final JDialog dialog = new FramedDialog(ownerFrame, title, true);

        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(component, BorderLayout.CENTER);
        if (toolBarOrNull != null) {
            // Under Aqua the toolbar goes on top, right-aligned, with the combined-toolbar window
            // style; elsewhere it sits at the bottom.
            if (UIUtils.isAquaLookAndFeel()) {
                toolBarOrNull.setLayout(new MigLayout(new LC().alignX("right").insets("0", "0", "0", "u")));
                dialog.getRootPane().putClientProperty("Aqua.windowStyle", "combinedToolBar");
                dialog.getContentPane().add(toolBarOrNull, BorderLayout.NORTH);
            } else {
                dialog.getContentPane().add(toolBarOrNull, BorderLayout.SOUTH);
            }
        }
        // Packed before positioning, since centring uses the final width and height.
        dialog.pack();
        Point at = requestAt;
        if (at == null && parent != null) {
            // The default point is the parent's centre, in the parent's own coordinates.
            at = new Point(parent.getWidth() / 2, parent.getHeight() / 2);
        }
        if (at != null) {
            // Copied because convertPointToScreen and translate change the point in place, which
            // would otherwise alter the caller's Point.
            at = new Point(at);
            if (parent != null) {
                SwingUtilities.convertPointToScreen(at, parent);
            }
            // Shifts from the centre to the top-left corner: centre (500, 400) with a 200 x 100
            // dialog gives (400, 350).
            at.translate(-(dialog.getWidth() / 2), -(dialog.getHeight() / 2));
            final Rectangle screenBounds = AMFRPC.getScreenBounds();
            // walk up the ancestors until the centred dialog fits on screen
            for (Component ancestor = parent != null ? parent.getParent() : null; ancestor != null; ancestor = ancestor.getParent()) {
                if (insetBounds(screenBounds).contains(at)) {
                    break;
                }
                at = new Point(ancestor.getWidth() / 2, ancestor.getHeight() / 2);
                SwingUtilities.convertPointToScreen(at, ancestor);
                at.translate(-(dialog.getWidth() / 2), -(dialog.getHeight() / 2));
            }
            if (insetBounds(screenBounds).contains(at)) {
                // If no position passes, setLocation is skipped and the dialog keeps the location
                // it has after pack.
                dialog.setLocation(at);
            }
        }
        setupDialog(dialog);
        return dialog;
    }

    private static Rectangle insetBounds(final Rectangle parent) {
        // Shrinks the rectangle by 50 pixels on every side: (0, 0, 1920, 1080) becomes (50, 50,
        // 1820, 980).
        return new Rectangle(parent.x + 50, parent.y + 50, parent.width - 50 - 50, parent.height - 50 - 50);
    }

    public static void setupDialog(final JDialog dialog) {
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Called after pack in buildDialog, so the packed size becomes the smallest size the user
        // can resize to.
        fixMinimumSize(dialog);
    }

    public static void fixMinimumSize(final JDialog dialog) {
        dialog.setMinimumSize(dialog.getSize());
    }

    private static void bindDisposeKeys(final KeyStroke[] keyStrokes, final JDialog dialog) {
        for (final KeyStroke keyStroke : keyStrokes) {
            // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes the keys work while any child has focus;
            // every key maps to the single "dispose" action.
            dialog.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, "dispose");
        }
        dialog.getRootPane().getActionMap().put("dispose", new DisposeAction(dialog));
    }

    public static void bindEscapeToDispose(final JDialog dialog) {
        bindDisposeKeys(new KeyStroke[]{KeyStroke.getKeyStroke("ESCAPE")}, dialog);
    }

    private static void bindEscapeAndEnterToDispose(final JDialog dialog) {
        bindDisposeKeys(new KeyStroke[]{KeyStroke.getKeyStroke("ESCAPE"), KeyStroke.getKeyStroke("ENTER")}, dialog);
    }

    public PopupWindows() {
        leftList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        rightList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

        leftList.setCellRenderer(new DiffLineCellRenderer(true));
        rightList.setCellRenderer(new DiffLineCellRenderer(false));

        leftModel = new DefaultListModel<>();
        rightModel = new DefaultListModel<>();

        leftList.setModel(leftModel);
        rightList.setModel(rightModel);

        // Panel left
        JScrollPane leftScrollPane = new JScrollPane(leftList);

        // Panel right
        JScrollPane rightScrollPane = new JScrollPane(rightList);

        // Create panels for scroll panes
        JPanel leftPanel = new JPanel(new BorderLayout());
        JPanel rightPanel = new JPanel(new BorderLayout());
        leftPanel.add(leftScrollPane, BorderLayout.CENTER);
        rightPanel.add(rightScrollPane, BorderLayout.CENTER);

        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);
        splitPane.setResizeWeight(0.5);  // Both sides share extra space equally

        // Keep the two scroll panes in sync
        ConnectionPool.syncScrolling(leftScrollPane, rightScrollPane);
    }

    /**
     * Builds rows in one forward pass: unchanged context up to each hunk, then the hunk's rows,
     * then the remaining tail. Hunks must come in ascending order with inclusive end indices, and
     * an end of -1 marks an empty side. Example: old [a, b, c], new [a, x, c] and one hunk 1..1 /
     * 1..1 give rows (a,0 | a,0, kind 0), (b,1 | x,1, kind 3), (c,2 | c,2, kind 0).
     */
    public final void setDiff(final Object[] oldItems, final Object[] newItems, final List<DiffHunk> diff) {
        // Cleared first, so each call replaces the previous diff.
        clearLists();

        // Initial capacity only; the list grows as rows are added.
        List<DiffLine> listDiff = new ArrayList<>(Math.max(oldItems.length, newItems.length));

        int oldIndex = 0;
        int newIndex = 0;

        // line kinds: 0 unchanged, 1 added, 2 removed, 3 modified
        for (DiffHunk hunk : diff) {
            int oldStart = hunk.getOldStart();
            int oldEnd = hunk.getOldEnd();
            int newStart = hunk.getNewStart();
            int newEnd = hunk.getNewEnd();
            // A hunk with both ends -1 matches none of the three cases and adds only its preceding
            // context rows.
            boolean isAddition = oldEnd == -1 && newEnd != -1;
            boolean isDeletion = newEnd == -1 && oldEnd != -1;
            boolean isModification = oldEnd != -1 && newEnd != -1;

            // Handle context before the hunk
            while (oldIndex < oldStart || newIndex < newStart) {
                // Old and new context lines are paired one to one; when one side reaches its hunk
                // start first, the other side's extra lines get a null partner with index -1.
                boolean oldPresent = oldIndex < oldStart;
                Object oldItem = (oldPresent) ? oldItems[oldIndex++] : null;
                boolean newPresent = newIndex < newStart;
                Object newItem = (newPresent) ? newItems[newIndex++] : null;
                listDiff.add(new DiffLine(oldItem, (oldPresent) ? oldIndex - 1 : -1, newItem, (newPresent) ? newIndex - 1 : -1, 0));
            }

            if (isDeletion) {
                // Mark all lines in this hunk as removed
                for (int i = oldStart; i <= oldEnd; i++) {
                    // Removed rows carry no new item, with index -1.
                    listDiff.add(new DiffLine(oldItems[i], i, null, -1, 2));
                }
                oldIndex = oldEnd + 1; // Advance old index
            } else if (isAddition) {
                // Mark all lines in this hunk as added
                for (int i = newStart; i <= newEnd; i++) {
                    listDiff.add(new DiffLine(null, -1, newItems[i], i, 1));
                }
                newIndex = newEnd + 1; // Advance new index
            } else if (isModification) {
                // Handle modification spanning multiple lines
                while (oldIndex <= oldEnd || newIndex <= newEnd) {
                    boolean oldPresent = oldIndex <= oldEnd;
                    Object oldItem = oldPresent ? oldItems[oldIndex++] : null;
                    boolean newPresent = newIndex <= newEnd;
                    Object newItem = newPresent ? newItems[newIndex++] : null;
                    listDiff.add(new DiffLine(oldItem, (oldPresent) ? oldIndex - 1 : -1, newItem, (newPresent) ? newIndex - 1 : -1, 3));
                }
            }
        }

        // Handle remaining unchanged lines at the end
        while (oldIndex < oldItems.length || newIndex < newItems.length) {
            // The tails are paired the same way, so leftover lines on one side get a null partner.
            boolean oldPresent = oldIndex < oldItems.length;
            Object oldItem = (oldPresent) ? oldItems[oldIndex++] : null;
            boolean newPresent = newIndex < newItems.length;
            Object newItem = (newPresent) ? newItems[newIndex++] : null;
            listDiff.add(new DiffLine(oldItem, (oldPresent) ? oldIndex - 1 : -1, newItem, (newPresent) ? newIndex - 1 : -1, 0));
        }

        // Populate the lists
        for (DiffLine diffLine : listDiff) {
            // Both models receive the same objects, keeping the two lists the same length for the
            // synchronized scrolling.
            leftModel.addElement(diffLine);
            rightModel.addElement(diffLine);
        }

        // Centres the divider after each new diff.
        splitPane.setDividerLocation(0.5);
    }

    public final JComponent getComponent() {
        return splitPane;
    }

    /**
     * Empties both models together so they stay the same length.
     */
    public final void clearLists() {
        leftModel.clear();
        rightModel.clear();
    }

    static class FramedDialog extends JDialog {

        FramedDialog(Frame owner, String title, boolean modal) {
            super(owner, title, modal);
        }

        /**
         * An empty title is ignored and the current one kept; null still reaches JDialog.
         */
        public void setTitle(String title) {
            if (!"".equals(title)) {
                super.setTitle(title);
            }

        }
    }

    /**
     * Action behind the "dispose" key binding; closes the dialog it was created for.
     */
    static class DisposeAction extends AbstractAction {
        final JDialog dialog;

        DisposeAction(JDialog dialog) {
            super();
            this.dialog = dialog;
        }

        public void actionPerformed(ActionEvent event) {
            this.dialog.dispose();
        }
    }
}
