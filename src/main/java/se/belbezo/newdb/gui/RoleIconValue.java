package se.belbezo.newdb.gui;

import javax.swing.Icon;

import org.jdesktop.swingx.renderer.IconValue;

import se.belbezo.facilialib.resources.Resources;
import se.belbezo.newdb.domain.DatabaseRole;

public class RoleIconValue implements IconValue {

	private static final Icon GUEST_ICON = Resources.getImageIcon("se/belbezo/facilialib/resources/images/db/Guest24.png"); 
	private static final Icon OPERATOR_ICON = Resources.getImageIcon("se/belbezo/facilialib/resources/images/db/Operator24.png");
	private static final Icon REVIEWER_ICON = Resources.getImageIcon("se/belbezo/facilialib/resources/images/db/Reviewer24.png");
	private static final Icon ADMINISTRATOR_ICON = Resources.getImageIcon("se/belbezo/facilialib/resources/images/db/Administrator24.png");
	
	public RoleIconValue() {
		super();
	}
	
	@Override
	public Icon getIcon(Object value) {
		if(value == null) {
			return null;
		}
		
		// role ids: 0 guest, 1 operator, 2 reviewer, 3 administrator
		switch(((DatabaseRole)value).getId()) {
		case 0:
			return GUEST_ICON;
		case 1:
			return OPERATOR_ICON;
		case 2:
			return REVIEWER_ICON;
		case 3:
			return ADMINISTRATOR_ICON;
		}
		return null;
	}

}
