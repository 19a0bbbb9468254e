/*
 * Table renderer that draws a role cell through RoleIconValue, passing no string converter.
 */
package se.belbezo.newdb.gui;

import org.jdesktop.swingx.renderer.DefaultTableRenderer;

public class RoleTableCellRenderer extends DefaultTableRenderer {

	/**
	 * Constructor for RoleTableCellRenderer.
	 */
	public RoleTableCellRenderer() {
		super(null,new RoleIconValue());
	}

}
