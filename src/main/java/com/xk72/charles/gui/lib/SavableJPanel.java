/*
 * Base panel for documents that can be saved to a file and closed. It keeps a dirty flag, the
 * current file, a title and optional save, save-as and close actions. It fires vetoable changes
 * for the closed and selected properties before updating them. Saving goes through a lazily
 * created file chooser and a SaveCallback. switchActions points the registry's save, saveas and
 * close entries at this panel's actions.
 */
package com.xk72.charles.gui.lib;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import com.xk72.charles.gui.actions.ActionRegistry;
import com.xk72.charles.gui.actions.ActionSwitchable;
import com.xk72.charles.gui.utils.FileDialogs;
import com.xk72.util.FileNameUtil;

import org.slf4j.LoggerFactory;

public abstract class SavableJPanel extends JPanel implements ActionSwitchable, Titled {

	/**
	 * Whether the data within the panel has been modified and will need to be saved
	 */
	private boolean dirty;

	private Action saveAction;
	private Action saveAsAction;
	private Action closeAction;

	private String title;

	/**
	 * Property "closed".
	 */
	private boolean closed;

	/**
	 * Property "selected".
	 */
	private boolean selected;

	private JFileChooser fileChooser;

	/**
	 * Package-private, so classes in this package can read or set it directly without the
	 * accessors.
	 */
	File file;

	static {
		LoggerFactory.getLogger("com.xk72.charles.gui.lib.SavableJPanel");
	}

	public SavableJPanel() {
		setLayout(new BorderLayout());

		// Every setClosed and setSelected call passes through this listener first, and a
		// PropertyVetoException from it stops the change.
		addVetoableChangeListener(new UnsavedChangesGuard(this));
	}

	public SavableJPanel(String title) {
		this();
		setTitle(title);
	}

	@Override
	public void switchActions(ActionRegistry registry) {
		// A null action leaves that registry entry as it was, so a panel without, for example, a
		// save-as action keeps the earlier binding.
		Action saveAction = getSaveAction();
		if (saveAction != null) {
			registry.get("save").setAction(saveAction);
		}

		saveAction = getSaveAsAction();
		if (saveAction != null) {
			registry.get("saveas").setAction(saveAction);
		}

		saveAction = getCloseAction();
		if (saveAction != null) {
			registry.get("close").setAction(saveAction);
		}
	}

	/**
	 * Save this panel
	 *
	 * @param closeAfterSave
	 *            whether to close this panel after the save is complete
	 */
	protected boolean save(boolean closeAfterSave) {
		// The suggested name is the current file's name after sanitizing, and it is null when no
		// file has been set.
		final String defaultName = getFile() != null ? FileNameUtil.sanitizeFileName(getFile().getName()) : null;

		// The boolean from saveFileNamed is returned as is; the callback gets this panel and the
		// closeAfterSave flag.
		return FileDialogs.saveFileNamed(fileChooser(), defaultName, new SaveCallback(this, closeAfterSave));
	}

	/*
	 * Default implementation returns the file selected. Override to provide
	 * custom behavior such as an enforced extension.
	 */
	protected File approveFile(File file) {
		return file;
	}

	/**
	 * Override this to provide custom closing behavior
	 */
	protected boolean close() {
		return true;
	}

	protected boolean isPromptToSave() {
		return true;
	}

	protected boolean showDontShowPrompt() {
		return false;
	}

	/**
	 * Set whether to prompt to save when trying to close a dirty panel
	 *
	 */
	protected void setPromptToSave(boolean b) {
		throw new UnsupportedOperationException();
	}

	protected JFileChooser fileChooser() {
		if (fileChooser == null) {
			// Created on first use and reused after that, so the chooser keeps its current
			// directory between saves.
			fileChooser = new JFileChooser();
		}

		return fileChooser;
	}

	protected abstract void saveToFile(File file) throws IOException;

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public Action getSaveAction() {
		return saveAction;
	}

	public void setSaveAction(Action saveAction) {
		this.saveAction = saveAction;
	}

	public Action getCloseAction() {
		return closeAction;
	}

	public void setCloseAction(Action closeAction) {
		this.closeAction = closeAction;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File f) {
		this.file = f;
	}

	public Action getSaveAsAction() {
		return saveAsAction;
	}

	public void setSaveAsAction(Action saveAsAction) {
		this.saveAsAction = saveAsAction;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		String oldTitle = this.title;
		this.title = title;
		// firePropertyChange sends no event when the old and new titles are equal.
		firePropertyChange("title", oldTitle, title);
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public void setClosed(boolean closed) throws PropertyVetoException {
		boolean oldValue = this.closed;
		// The vetoable event fires before the field changes; if a listener throws
		// PropertyVetoException, closed keeps its old value and no property change is sent.
		fireVetoableChange("closed", oldValue ? Boolean.TRUE : Boolean.FALSE, closed ? Boolean.TRUE : Boolean.FALSE);
		this.closed = closed;
		// The old value is passed so listeners see the transition, and no event is sent when
		// closed did not change.
		firePropertyChange("closed", oldValue, this.closed);
	}

	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean selected) throws PropertyVetoException {
		boolean oldValue = this.selected;
		// The same veto-then-commit order as setClosed applies here.
		fireVetoableChange("selected", oldValue ? Boolean.TRUE : Boolean.FALSE, selected ? Boolean.TRUE : Boolean.FALSE);
		this.selected = selected;
		firePropertyChange("selected", oldValue, this.selected);
	}

	@Override
	public Component getComponent() {
		return this;
	}

}
