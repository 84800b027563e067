package com.xk72.charles.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Answers modal dialogs for a test: in the background, step by step, waits for a showing dialog
 * holding a matching component, acts on that component on the event thread, and waits for the
 * dialog to close.
 */
public final class DialogScript {

    private final List<Predicate<Component>> matches = new ArrayList<>();
    private final List<Consumer<Component>> actions = new ArrayList<>();
    private final Thread thread = new Thread(this::run, "DialogScript");
    private volatile Throwable failure;

    @SuppressWarnings("unchecked")
    public <T extends Component> DialogScript then(Class<T> type, Consumer<T> action) {
        matches.add(type::isInstance);
        actions.add(c -> action.accept((T) c));
        return this;
    }

    public DialogScript start() {
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    private void run() {
        try {
            for (int i = 0; i < matches.size(); i++) {
                Component[] found = new Component[1];
                Window dialog = null;
                for (long end = System.currentTimeMillis() + 10000; dialog == null; Thread.sleep(30)) {
                    if (System.currentTimeMillis() > end) {
                        throw new AssertionError("dialog " + i + " not shown");
                    }
                    for (Window w : Window.getWindows()) {
                        if (dialog == null && w instanceof Dialog && w.isShowing() && (found[0] = find(w, matches.get(i))) != null) {
                            dialog = w;
                        }
                    }
                }
                Consumer<Component> action = actions.get(i);
                SwingUtilities.invokeAndWait(() -> action.accept(found[0]));
                for (long end = System.currentTimeMillis() + 10000; dialog.isShowing() && System.currentTimeMillis() < end; ) {
                    Thread.sleep(30);
                }
            }
        } catch (Throwable t) {
            failure = t;
        }
    }

    /** Fails when a step failed or was not done in time. */
    public void await() throws Throwable {
        thread.join(20000);
        if (failure != null || thread.isAlive()) {
            throw failure != null ? failure : new AssertionError("dialog steps not done");
        }
    }

    public static Component find(Component c, Predicate<Component> match) {
        Component found = match.test(c) ? c : null;
        for (int i = 0; found == null && c instanceof Container && i < ((Container) c).getComponentCount(); i++) {
            found = find(((Container) c).getComponent(i), match);
        }
        return found;
    }

    public static void click(Container c, String text) {
        ((AbstractButton) find(c, b -> b instanceof AbstractButton && text.equals(((AbstractButton) b).getText()))).doClick();
    }
}
