/*
 * JDialog that calls a packed() hook after each pack(), so subclasses can act once the window has
 * its computed size; every constructor only forwards to the matching JDialog constructor.
 */
package com.xk72.charles.gui.lib;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;

import javax.swing.JDialog;

import org.eclipse.jdt.annotation.Nullable;

public class PackAwareJDialog extends JDialog {

	public PackAwareJDialog() {
	}

	public PackAwareJDialog(@Nullable Dialog owner, boolean modal) {
		super(owner, modal);
	}

	public PackAwareJDialog(@Nullable Dialog owner, String title, boolean modal, GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
	}

	public PackAwareJDialog(@Nullable Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public PackAwareJDialog(@Nullable Dialog owner, String title) {
		super(owner, title);
	}

	public PackAwareJDialog(@Nullable Dialog owner) {
		super(owner);
	}

	public PackAwareJDialog(@Nullable Frame owner, boolean modal) {
		super(owner, modal);
	}

	public PackAwareJDialog(@Nullable Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
		super(owner, title, modal, gc);
	}

	public PackAwareJDialog(@Nullable Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	public PackAwareJDialog(@Nullable Frame owner, String title) {
		super(owner, title);
	}

	public PackAwareJDialog(@Nullable Frame owner) {
		super(owner);
	}

	@Override
	public void pack() {
		// super.pack runs first so that packed() sees the final size.
		super.pack();

		packed();
	}

	/**
	 * Empty by default; subclasses override it, and it runs on every pack call, not only the
	 * first.
	 */
	protected void packed() {

	}

}
