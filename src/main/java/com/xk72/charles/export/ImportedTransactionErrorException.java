/*
 * Checked exception that carries only a message string, handed to Exception's constructor.
 */
package com.xk72.charles.export;

public class ImportedTransactionErrorException extends Exception {

	public ImportedTransactionErrorException(final String msg) {
		super(msg);
	}

}
