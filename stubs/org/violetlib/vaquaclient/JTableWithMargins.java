/*
 * Stand-in for org.violetlib.vaquaclient.JTableWithMargins from the VAqua client library
 * (org.violetlib:vaquaclient), which no registry serves. Under the VAqua look and feel that class
 * draws its table with inset margins; this stand-in is a plain JTable.
 */
package org.violetlib.vaquaclient;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class JTableWithMargins extends JTable {

	public JTableWithMargins(TableModel model) {
		super(model);
	}
}
