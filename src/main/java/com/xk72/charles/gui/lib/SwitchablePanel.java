/*
 * Shows one child at a time, like a card stack. Children are hidden on adding, except the very
 * first, which matches the initial selectedIndex of 0. setSelectedIndex swaps which child is
 * visible, focuses it and notifies change listeners. Titles are kept in a list that runs parallel
 * to the child order.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import net.miginfocom.swing.MigLayout;

public class SwitchablePanel extends JPanel {

	private int selectedIndex;
	private final EventListenerList listenerList = new EventListenerList();

	private List<String> names = new ArrayList<>();

	public SwitchablePanel() {
		// hidemode 3 makes hidden children take no space, so the visible child fills the single
		// growing cell.
		setLayout(new MigLayout("fill, ins 0, hidemode 3", "[fill, grow]", "[fill, grow]"));
	}

	@Override
	public Component add(Component comp) {
		super.add(comp);

		updateVisibility(comp);

		// A null entry keeps names aligned with child indexes for getTitleAt.
		this.names.add(null);

		return comp;
	}

	@Override
	public Component add(String title, Component component) {
		super.add(component);

		updateVisibility(component);

		this.names.add(title);

		return component;
	}

	private void updateVisibility(Component component) {
		// This runs after super.add, so the count already includes the new child, and only the
		// first child added starts visible.
		component.setVisible(getComponentCount() == 1);
	}

	public String getTitleAt(int index) {
		return this.names.get(index);
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		// Selecting the current index again does nothing and fires no event.
		if (selectedIndex != this.selectedIndex) {
			// An index outside the children makes getComponent throw before selectedIndex is
			// updated, so the stored selection stays unchanged.
			getComponent(this.selectedIndex).setVisible(false);
			getComponent(selectedIndex).setVisible(true);
			getComponent(selectedIndex).requestFocus();

			this.selectedIndex = selectedIndex;

			ChangeEvent changeEvent = new ChangeEvent(this);
			for (ChangeListener listener : listenerList.getListeners(ChangeListener.class)) {
				listener.stateChanged(changeEvent);
			}
		}
	}

	public void addChangeListener(ChangeListener listener) {
		listenerList.add(ChangeListener.class, listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		listenerList.remove(ChangeListener.class, listener);
	}

}
