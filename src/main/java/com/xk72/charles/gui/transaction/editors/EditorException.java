package com.xk72.charles.gui.transaction.editors;

/**
 * A value typed into an editor that can't be stored.
 */
public class EditorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it can leave a table model's setter; RetypeOnErrorCellEditor catches it.
	 */
	public EditorException(String message) {
		super(message);
	}
}
