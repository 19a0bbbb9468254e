/*
 * Renders a DatabaseRole as its name, and null as a single space so the no-role entry shows as
 * blank text.
 */
package se.belbezo.newdb.gui;

import org.jdesktop.swingx.renderer.StringValue;

import se.belbezo.newdb.domain.DatabaseRole;

/**
 * Common rendering of Roles.
 */
public class RoleStringValue implements StringValue {

	/* (non-Javadoc)
	 * @see org.jdesktop.swingx.renderer.StringValue#getString(java.lang.Object)
	 */
	public String getString(Object value) {
		return value!=null?((DatabaseRole)value).getName():" ";
	}

}
