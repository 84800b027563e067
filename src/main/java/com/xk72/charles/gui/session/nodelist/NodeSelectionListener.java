/*
 * Receives nodes to select, either directly or as a find hit. NodeListModel calls the ModelNode
 * form for each node it inserts.
 */
package com.xk72.charles.gui.session.nodelist;

import com.xk72.charles.gui.find.ModelNodeHit;
import com.xk72.charles.model.ModelNode;

public interface NodeSelectionListener {

    public boolean select(ModelNode node);

    public void select(ModelNodeHit hit);

}
