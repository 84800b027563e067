package com.xk72.charles.gui.lib;

/**
 * Waits until the listener's text has not changed for 300 ms, then delivers the latest text.
 */
final class DelayedTask implements Runnable {

	private static final int DELAY_MILLIS = 300;

	private DebouncedDocumentListener listener;

	DelayedTask(DebouncedDocumentListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		try {
			long wait;
			// Each change moves lastChangeTime on, so the wait is measured again from the latest.
			while ((wait = listener.lastChangeTime + DELAY_MILLIS - System.currentTimeMillis()) > 0) {
				Thread.sleep(wait);
			}
		} catch (InterruptedException e) {
			// delivered at once
			Thread.currentThread().interrupt();
		}
		// Runs once the text has been quiet for the delay, or at once if interrupted.
		listener.flushPending();
	}

}
