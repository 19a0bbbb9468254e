/*
 * Describes DatabaseIndexList beans to a generic table as two read-only attributes, keyed by the
 * two constants: the name as a String and the indices as a List. Editing is never allowed, so
 * setAttribute does nothing. No empty value, property name or prototype is supplied.
 */
package se.belbezo.newdb.gui.view.indexlists;

import java.util.List;

import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.component.table.IBeanModel;
import se.belbezo.newdb.domain.DatabaseIndexList;

public class DatabaseIndexListBeanModel implements IBeanModel<DatabaseIndexList> {
	public final static int ATTRIBUTE_NAME		= 0;
	public final static int ATTRIBUTE_INDICES	= 1;
	
	@Override
	public DatabaseIndexList createEmptyValue() {
		return null;
	}

	public int getAttributeCount() {
		return 2;
	}

	@Override
	public void setAttribute(Object attributeValue, int attributeNumber, DatabaseIndexList bean) {
	}

	public String getAttributeName(int attributeNumber) {
		switch (attributeNumber) {
		case ATTRIBUTE_NAME:
			return Labels.NAME;
		case ATTRIBUTE_INDICES:
			return Labels.INDICES;
		default:
			return null;
		}
	}

	@Override
	public Object getAttribute(int attributeNumber, DatabaseIndexList bean) {
		// Attribute numbers other than the two constants give null, matching getAttributeName and
		// getAttributeClass.
		switch (attributeNumber) {
		case ATTRIBUTE_NAME:
			return bean.getName();
		case ATTRIBUTE_INDICES:
			return bean.getIndices();
		default:
			return null;
		}
	}

	public Class<?> getAttributeClass(int attributeNumber) {
		switch (attributeNumber) {
			case ATTRIBUTE_NAME:
				return String.class;
			case ATTRIBUTE_INDICES:
				return List.class;
			default:
				return null;
		}
	}

	@Override
	public boolean isEditable(int attributeNumber, DatabaseIndexList bean) {
		return false;
	}

	public String getProperty(int attributeNumber) {
		return null;
	}

	public Object getPrototypeValue(int attributeNumber) {
		return null;
	}

	public boolean isVisibleByDefault(int attributeNumber) {
		return true;
	}

}
