package com.xk72.charles.gui.lib;

import com.xk72.common.util.BackgroundExecutor;

import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Notify the delegate only when changes stop for some period of time, saving
 * excess calls from propagating from a burst of keystrokes (e.g. the user is
 * typing).
 */
public abstract class DebouncedDocumentListener implements DocumentListener {

	private final int delayMillis = 300;

	/** Latest text pending distribution; null = nothing pending. */
	private final AtomicReference<String> pending = new AtomicReference<>();
	/** Last time the text changed, in milliseconds. */
	volatile long lastChangeTime = 0;

	public DebouncedDocumentListener() {
	}

	public abstract void textChanged(String newText);

	@Override
	public void insertUpdate(final DocumentEvent e) {
		scheduleUpdate(e.getDocument());
	}

	@Override
	public void removeUpdate(final DocumentEvent e) {
		scheduleUpdate(e.getDocument());
	}

	@Override
	public void changedUpdate(final DocumentEvent e) {
		scheduleUpdate(e.getDocument());
	}

	private static String readText(final Document d) {
		try {
			return d.getText(0, d.getLength());
		} catch (final BadLocationException e) {
			// An unreadable range is treated as empty text.
			return "";
		}
	}

	private void scheduleUpdate(final Document d) {
		final String fetched = readText(d);
		// Only the first change of a burst finds pending null and schedules a task. Later changes
		// just replace the text and the timestamp.
		final String previousPending = pending.getAndSet(fetched);
		lastChangeTime = System.currentTimeMillis();

		if (previousPending == null) {
			BackgroundExecutor.execute(new DelayedTask(this));
		}
	}

	/** Send the update unconditionally. */
	protected final void flushPending() {
		// Clearing pending lets the next change schedule a new task. Only the latest text is
		// delivered, on the event thread.
		final String newValue = pending.getAndSet(null);
		if (newValue != null) {
			SwingUtilities.invokeLater(new StringTask(this, newValue));
		}
	}
}
