/*
 * Maps a DatabaseRole to a 24-pixel icon for SwingX renderers, choosing by role id.
 */
package se.belbezo.newdb.gui;

import javax.swing.Icon;

import org.jdesktop.swingx.renderer.IconValue;

import se.belbezo.facilialib.resources.Resources;
import se.belbezo.newdb.domain.DatabaseRole;

public class RoleIconValue implements IconValue {

	/**
	 * Icons are loaded once when the class is initialized and shared by every instance.
	 */
	private static final Icon GUEST_ICON = Resources.getImageIcon("se/belbezo/facilialib/resources/images/db/Guest24.png"); 
	private static final Icon OPERATOR_ICON = Resources.getImageIcon("se/belbezo/facilialib/resources/images/db/Operator24.png");
	private static final Icon REVIEWER_ICON = Resources.getImageIcon("se/belbezo/facilialib/resources/images/db/Reviewer24.png");
	private static final Icon ADMINISTRATOR_ICON = Resources.getImageIcon("se/belbezo/facilialib/resources/images/db/Administrator24.png");
	
	public RoleIconValue() {
		super();
	}
	
	@Override
	public Icon getIcon(Object value) {
		// A null value, such as the editor's empty entry, gets no icon, as does an id outside the
		// four role constants; any other value must be a DatabaseRole or the cast throws
		// ClassCastException.
		if(value == null) {
			return null;
		}
		
		// role ids: 0 guest, 1 operator, 2 reviewer, 3 administrator
		switch(((DatabaseRole)value).getId()) {
		case DatabaseRole.ROLE_GUEST:
			return GUEST_ICON;
		case DatabaseRole.ROLE_OPERATOR:
			return OPERATOR_ICON;
		case DatabaseRole.ROLE_REVIEWER:
			return REVIEWER_ICON;
		case DatabaseRole.ROLE_ADMINISTRATOR:
			return ADMINISTRATOR_ICON;
		}
		return null;
	}

}
