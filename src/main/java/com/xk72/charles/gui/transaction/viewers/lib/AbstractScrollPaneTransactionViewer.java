/*
 * Base for transaction viewers that show one side of a transaction inside a scroll pane, loading
 * the content off the calling thread. showSide clears the view, makes a new LoadTask the current
 * load and queues it on a single-thread load executor. At the same time a DelayedLoad on a second
 * executor swaps in a progress bar if that load is still current a second later. Finished content
 * is handed to showContent (ContentUpdater does this for a LoadTask), which installs the view and
 * headers and then applies any search hit that showHit put off while a load was current. The lock
 * guards currentLoad between these threads, and scroll position and tree expansion can be saved
 * and restored per transaction.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.utils.UIUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseListener;
import java.io.EOFException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractScrollPaneTransactionViewer extends AbstractTransactionViewer implements com.xk72.charles.gui.transaction.viewers.TransactionContentViewer {

    private static final Logger LOG = LoggerFactory.getLogger("com.xk72.charles.gui.transaction.viewers.lib.AbstractScrollPaneTransactionViewer");

    private final JComponent panel;
    private final JScrollPane scrollPane;
    private JScrollPane contentScrollPane;
    /**
     * Saved viewport positions per transaction; the WeakHashMap drops an entry once its
     * transaction is no longer strongly reachable, so old transactions are not kept alive by this
     * map.
     */
    private final Map<Transaction, Point> viewPositions = new WeakHashMap<Transaction, Point>();
    /**
     * Created on the first save that finds a JTreeTable; restoreViewPosition skips expansion while
     * it is still null.
     */
    private com.xk72.charles.gui.utils.TableDisplay treeState;
    private final com.xk72.charles.lib.DisplayFormatter sizeFormatter = new com.xk72.charles.lib.DefaultDisplayFormatter();

    /**
     * The most recently requested LoadTask, read and written under lock; DelayedLoad compares
     * against it to tell whether its load has been replaced, and showHit stores hits while it is
     * non-null.
     */
    Runnable currentLoad;
    final Object lock = new Object();

    /**
     * Set true only as the constructor's last step; until then showSide loads and shows
     * synchronously on the calling thread and showHit applies hits at once.
     */
    protected boolean ready = false;

    /**
     * Volatile because showHit writes it under lock while showContent reads and clears it without
     * the lock.
     */
    private volatile ModelNodeHit pendingHit;

    /**
     * Core size 0 with at most one thread and an unbounded queue: tasks run one at a time in
     * submission order, and the idle thread exits after 60 seconds.
     */
    private final ExecutorService loadExecutor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Kept apart from the load executor so a DelayedLoad's one-second wait is not queued behind
     * the very load it watches.
     */
    private final ExecutorService delayExecutor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Keeps showLoading from building the progress panel twice in a row; showContent resets it.
     */
    private boolean showingLoading = false;

    public AbstractScrollPaneTransactionViewer() {
        panel = new JPanel();
        panel.setOpaque(false);
        panel.setLayout(new BorderLayout());

        // Optimized drawing is switched off under the Aqua look and feel, so overlapping children
        // repaint correctly.
        scrollPane = new JScrollPane() {
            public boolean isOptimizedDrawingEnabled() {
                if (UIUtils.isAquaLookAndFeel()) {
                    return false;
                } else {
                    return super.isOptimizedDrawingEnabled();
                }
            }
        };
        UIUtils.makeScrollPaneBorderless(scrollPane);
        panel.add(scrollPane, BorderLayout.CENTER);

        ready = true;
    }

    /**
     * Shuts both executors down when the viewer is collected; tasks already queued still run, but
     * no new ones are accepted.
     */
    protected void finalize() throws Throwable {
        delayExecutor.shutdown();
        loadExecutor.shutdown();
        super.finalize();
    }

    /**
     * A JScrollPane takes the built-in scroll pane's place in the panel, so no scroll pane sits
     * inside another; any other component goes into the built-in viewport, after the built-in pane
     * is put back if a content scroll pane had replaced it. Either way the active viewport is then
     * scrolled to the top-left.
     */
    private void setContent(Component content) {
        if (content instanceof JScrollPane) {
            panel.removeAll();
            panel.add(content, BorderLayout.CENTER);
            contentScrollPane = (JScrollPane) content;
            // The panel's children changed, so it is laid out again even while it is showing.
            panel.revalidate();
            panel.repaint();
        } else {
            if (contentScrollPane != null) {
                resetContent();
            }
            scrollPane.setViewportView(content);
        }

        if (contentScrollPane != null) {
            contentScrollPane.getViewport().setViewPosition(new Point(0, 0));
        } else {
            scrollPane.getViewport().setViewPosition(new Point(0, 0));
        }
    }

    /**
     * Drops any content scroll pane and makes the built-in one the panel's only child again.
     */
    private void resetContent() {
        contentScrollPane = null;
        panel.removeAll();
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.revalidate();
        panel.repaint();
    }

    private void setRowHeader(Component header) {
        scrollPane.setRowHeaderView(header);
    }

    private void setColumnHeader(Component header) {
        scrollPane.setColumnHeaderView(header);
    }

    /**
     * Empties the built-in viewport and row header; the column header is left as it is.
     */
    public void clearView() {
        resetContent();
        scrollPane.setViewportView(null);
        scrollPane.setRowHeaderView(null);
    }

    public void addPanelMouseListener(MouseListener l) {
        panel.addMouseListener(l);
    }

    public JComponent getTabComponent() {
        return panel;
    }

    /**
     * The lock is held while currentLoad is swapped and both tasks are queued, so a DelayedLoad
     * for an older request sees that it has been replaced. clearView runs on the caller's thread
     * before the load starts, so the previous content disappears at once.
     */
    public final void showSide(final Transaction t, final int flags) {
        if (ready) {
            synchronized (lock) {
                Runnable run = new LoadTask(this, t, flags);
                Runnable delayed = new DelayedLoad(this, run);
                currentLoad = run;
                clearView();
                loadExecutor.execute(run);
                delayExecutor.execute(delayed);
            }
        } else {
            ViewContent content = loadContent(t, flags);
            showContent(t, content);
        }
    }

    /**
     * While a load is current the hit is stored for showContent, and a later hit replaces an
     * earlier one; otherwise it goes to onHit straight away.
     */
    public final void showHit(ModelNodeHit hit) {
        if (ready) {
            synchronized (lock) {
                if (currentLoad != null) {    //applied once the current load has been shown
                    pendingHit = hit;
                    return;
                }
            }
        }
        onHit(hit);
    }

    /**
     * Hook for subclasses to reveal a search hit; it does nothing here.
     */
    protected void onHit(ModelNodeHit hit) {
    }

    /**
     * Any Exception from createContent becomes a message label through errorContent, so a failed
     * parse still shows something; Errors are not caught.
     */
    private ViewContent loadContent(Transaction t, int flags) {
        ViewContent content;
        try {
            content = createContent(t, flags);
        } catch (Exception e) {
            content = errorContent(t, flags, e);
        }
        return content;
    }

    /**
     * Null content clears the view. The stored hit is applied only when its node is the very
     * object just shown, so a hit for another transaction stays stored.
     */
    protected void showContent(Transaction t, ViewContent content) {
        showingLoading = false;

        if (content != null) {
            content.beforeShow();

            setContent(content.getView());
            setRowHeader(content.getRowHeader());
            setColumnHeader(content.getColumnHeader());

            content.afterShow();

            if (pendingHit != null && pendingHit.getNode() == t) {
                onHit(pendingHit);
                pendingHit = null;
            }
        } else {
            clearView();
        }
    }

    /**
     * Replaces the view with an indeterminate progress bar centred on white and removes both
     * headers.
     */
    protected final void showLoading() {
        if (!showingLoading) {
            showingLoading = true;

            JPanel progressPanel = new JPanel(new MigLayout("wrap,align center", "[]"));
            progressPanel.setBackground(Color.white);
            JProgressBar progressBar = new JProgressBar();
            progressBar.setIndeterminate(true);
            progressPanel.add(progressBar);

            setContent(progressPanel);
            setRowHeader(null);
            setColumnHeader(null);
        }
    }

    protected abstract ViewContent createContent(Transaction t, int flags);

    /**
     * Example: a Content-Length of 1000, 400 bytes read, an EOFException and status REQUEST give a
     * wait message showing both sizes; the same numbers once the status is neither REQUEST nor
     * CONNECTED give the incomplete-data message. Any other failure is logged as a warning and
     * shown as a parse failure with the exception text.
     */
    protected ViewContent errorContent(Transaction t, int flags, Throwable e) {
        // With no header on the side the expected size stays 0, so the incomplete-data branch
        // cannot apply. The side is the one being read (bit 1 of flags: the request).
        long expectedSize = 0;
        if (AbstractTransactionViewer.getHeaderFields(t, flags) != null) {
            expectedSize = AbstractTransactionViewer.getHeaderFields(t, flags).getLongField("Content-Length");
        }
        long loadedSize = (flags & 1) != 0 ? t.getRequestSize() : t.getResponseSize();

        if (e instanceof EOFException && loadedSize < expectedSize) {
            if (t.getStatus() == ProxyEventStatus.REQUEST ||
                    t.getStatus() == ProxyEventStatus.CONNECTED) {
                return labelContent("Please wait\u2026 Downloaded " + sizeFormatter.formatByteSize(loadedSize) + " of " + sizeFormatter.formatByteSize(expectedSize) + ".");
            }

            return labelContent("Data is incomplete (" + sizeFormatter.formatByteSize(loadedSize) + " of " + sizeFormatter.formatByteSize(expectedSize) + "). Please check the recording limits in the Recording Settings.");
        }

        LOG.warn(e.toString(), e);
        return labelContent("Failed to parse data (" + e + ")");
    }

    protected static ViewContent labelContent(String s) {
        return new ViewContent(new JLabel(s));
    }

    /**
     * Restores the scroll position and tree expansion saved by saveViewPosition for this transaction, if there
     * are any.
     */
    public final void restoreViewPosition(Transaction t) {
        final Point position = viewPositions.get(t);
        if (position != null && scrollPane.getViewport() != null) {
            scrollPane.getViewport().setViewPosition(position);
            final Component view = scrollPane.getViewport().getView();
            if (view != null && view instanceof JTreeTable && treeState != null) {
                treeState.restoreExpansion(t, (JTreeTable) view);
            }
        }
    }

    /**
     * Records the built-in viewport's position for t, replacing any earlier entry, and for a
     * JTreeTable also its expansion state; restoreViewPosition reads both back.
     */
    public final void saveViewPosition(Transaction t) {
        if (scrollPane.getViewport() != null) {
            Point position = scrollPane.getViewport().getViewPosition();
            viewPositions.put(t, position);
            final Component view = scrollPane.getViewport().getView();
            if (view != null && view instanceof JTreeTable) {
                if (treeState == null) {
                    treeState = new com.xk72.charles.gui.utils.TableDisplay();
                }
                treeState.saveExpansion(t, (JTreeTable) view);
            }
        }
    }
}
