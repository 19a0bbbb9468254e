/*
 * Describes the two read-only columns of a DatabaseReference table, the name and the description,
 * for a generic bean table model. The description is returned as HTML-marked text so that Swing
 * renders it as HTML. Neither creating empty values nor writing values back is supported.
 */
package se.belbezo.newdb.gui.view.references;

import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.component.table.IBeanModel;
import se.belbezo.newdb.domain.DatabaseReference;

public class DatabaseReferenceBeanModel implements IBeanModel<DatabaseReference> {

	/**
	 * Column indices used by every switch below, and getAttributeCount must match their number,
	 * here 2.
	 */
	public static final int ATTRIBUTE_NAME = 0;
	public static final int ATTRIBUTE_FULL_NAME = 1;

	@Override
	public DatabaseReference createEmptyValue() {
		// No empty bean is supplied, so callers receive null.
		return null;
	}

	@Override
	public int getAttributeCount() {
		return 2;
	}

	/**
	 * Values are never written back, in line with isEditable always returning false.
	 */
	@Override
	public void setAttribute(Object attributeValue, int attributeNumber,
							 DatabaseReference bean) {
	}

	@Override
	public String getAttributeName(int attributeNumber) {
		switch (attributeNumber) {
			case ATTRIBUTE_NAME:
				return Labels.NAME;
			case ATTRIBUTE_FULL_NAME:
				return Labels.FULL_NAME;
		}
		// Any column number other than the two constants gives null, here and in the other
		// switches.
		return null;
	}

	@Override
	public Object getAttribute(int attributeNumber, DatabaseReference bean) {
		switch (attributeNumber) {
			case ATTRIBUTE_NAME:
				return bean.getName();
			case ATTRIBUTE_FULL_NAME:
				// Adds an "<html>" prefix unless the text already starts with one, so Swing
				// renders it as HTML. For example, "a<b>b</b>" becomes "<html>a<b>b</b>", while a
				// null description stays null.
				String desc = bean.getDescription();
				if(desc != null && !desc.startsWith("<html>")){
					return "<html>"+desc;
				}
				return desc;
		}
		return null;
	}

	@Override
	public Class<?> getAttributeClass(int attributeNumber) {
		switch (attributeNumber) {
			case ATTRIBUTE_NAME:
				return String.class;
			case ATTRIBUTE_FULL_NAME:
				return String.class;
		}
		return null;
	}

	@Override
	public boolean isEditable(int attributeNumber, DatabaseReference bean) {
		return false;
	}

	@Override
	public Object getPrototypeValue(int attributeNumber) {
		return null;
	}

	@Override
	public boolean isVisibleByDefault(int attributeNumber) {
		return true;
	}

	@Override
	public String getProperty(int columnIndex) {
		return null;
	}

}
