package com.xk72.charles.gui.lib;

/**
 * Hands one text to the listener; run on the event thread.
 */
final class StringTask implements Runnable {

	private DebouncedDocumentListener listener;
	private String text;

	StringTask(DebouncedDocumentListener listener, String text) {
		this.listener = listener;
		this.text = text;
	}

	@Override
	public final void run() {
		// Hands over the text captured when this task was made, not any later one.
		listener.textChanged(text);
	}

}
