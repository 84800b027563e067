package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.HighlightConfiguration;
import com.xk72.charles.config.HighlightConfiguration.HighlightRule;
import com.xk72.charles.model.ModelDescendantListener;
import com.xk72.charles.model.ModelEvent;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Colours the transactions of the watched sessions by the highlight rules: the first enabled rule
 * whose host pattern matches gives the node property "HighlightManager.Color", which the session
 * table paints as the row's background.
 */
public final class HighlightManager implements ModelDescendantListener {

    public static final String COLOR_PROPERTY = "HighlightManager.Color";

    private static HighlightManager instance;

    /**
     * Copy-on-write, so applyAll can walk the roots while watch adds one from another thread.
     */
    private final List<ModelNode> roots = new CopyOnWriteArrayList<>();

    /**
     * Created lazily on first call; the lock keeps it to one instance.
     */
    public static synchronized HighlightManager getInstance() {
        if (instance == null) {
            instance = new HighlightManager();
        }
        return instance;
    }

    public static HighlightConfiguration getConfiguration() {
        return CharlesContext.getInstance().getConfiguration().getToolConfiguration(HighlightConfiguration.class);
    }

    /**
     * Colours what is below the root now and whatever is added or changes there later.
     */
    public void watch(ModelNode root) {
        // Listens before the first pass, so a node added while the subtree is coloured still gets
        // a colour.
        roots.add(root);
        root.addModelDescendantListener(this);
        apply(root);
    }

    /**
     * Colours the watched sessions again, after the rules changed.
     */
    public void applyAll() {
        for (ModelNode root : roots) {
            apply(root);
        }
    }

    /**
     * Colours this node if it is a transaction, then every node below it.
     */
    void apply(ModelNode node) {
        if (node instanceof Transaction) {
            Color color = colorFor(((Transaction) node).getHost());
            // Sets the property only when the colour changes, so an unchanged colour fires no
            // event. When no rule matches any longer, null replaces the old colour.
            if (!Objects.equals(color, node.getProperty(COLOR_PROPERTY))) {
                node.putProperty(COLOR_PROPERTY, color, true);
            }
        }
        List<ModelNode> children;
        // Copies the children under the node's lock and recurses outside it, so the lock is not
        // held through the whole subtree.
        synchronized (node) {
            children = new ArrayList<>(node.getChildren());
        }
        for (ModelNode child : children) {
            apply(child);
        }
    }

    /**
     * The colour of the first enabled rule matching the host, or null.
     */
    public static Color colorFor(String host) {
        // Rules are tried in their configured order and the first match wins.
        for (HighlightRule rule : getConfiguration().getRules()) {
            if (rule.matches(host)) {
                return new Color(rule.getRgb());
            }
        }
        return null;
    }

    @Override
    public void modelDescendantAdded(ModelEvent e) {
        // An added node may bring children of its own, so its whole subtree is coloured.
        apply(e.getSubject());
    }

    @Override
    public void modelDescendantChanged(ModelEvent e) {
        if (e.getSubject() instanceof Transaction) {
            apply(e.getSubject());
        }
    }

    @Override
    public void modelDescendantRemoved(ModelEvent e) {
    }
}
