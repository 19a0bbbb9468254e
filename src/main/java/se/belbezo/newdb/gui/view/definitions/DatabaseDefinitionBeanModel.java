/*
 * Adapts DatabaseDefinition to the table's bean model, so a table can show definitions as
 * read-only rows. The ATTRIBUTE_ constants are the shared column indexes used by getAttributeName,
 * getAttribute and getAttributeClass, so a new column needs a case in each. Every column is
 * read-only: isEditable is false, setAttribute does nothing, and createEmptyValue yields null.
 */
package se.belbezo.newdb.gui.view.definitions;

import java.util.Map;

import se.belbezo.facilialib.domain.common.ICategory;
import se.belbezo.facilialib.domain.common.ISymbol;
import se.belbezo.facilialib.domain.common.IUnit;
import se.belbezo.facilialib.domain.common.UnitFactory;
import se.belbezo.facilialib.gui.component.HTMLText;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.component.table.IBeanModel;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseIndexList;

public class DatabaseDefinitionBeanModel implements IBeanModel<DatabaseDefinition>
{
	/**
	 * Indexes 0 to 9, used as the attribute number in every switch below.
	 */
	public static final int ATTRIBUTE_NAME = 0;
	public static final int ATTRIBUTE_FULL_NAME = 1;
	public static final int ATTRIBUTE_UNIT = 2;
	public static final int ATTRIBUTE_DEPENDENCY_1 = 3;
	public static final int ATTRIBUTE_DEPENDENCY_2 = 4;
	public static final int ATTRIBUTE_CATEGORY = 5;
	public static final int ATTRIBUTE_SYMBOL = 6;
	public static final int ATTRIBUTE_DESCRIPTION = 7;
	public static final int ATTRIBUTE_REFERENCE = 8;
	public static final int ATTRIBUTE_PROPERTIES = 9;

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.belbezo.facilialib.gui.component.table.IBeanModel#createEmptyValue()
	 */
	public DatabaseDefinition createEmptyValue()
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.belbezo.facilialib.gui.component.table.IBeanModel#getAttributeCount()
	 */
	public int getAttributeCount()
	{
		// A count of 9 covers attribute numbers 0 through 8.
		return 9;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.belbezo.facilialib.gui.component.table.IBeanModel#setAttribute(java.lang.Object, int, java.lang.Object)
	 */
	public void setAttribute(Object attributeValue, int attributeNumber, DatabaseDefinition bean)
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.belbezo.facilialib.gui.component.table.IBeanModel#getAttributeName(int)
	 */
	public String getAttributeName(int attributeNumber)
	{
		// Numbers outside the ten constants get a null label.
		switch (attributeNumber)
		{
		case ATTRIBUTE_NAME:
			return Labels.NAME;
		case ATTRIBUTE_FULL_NAME:
			return Labels.FULL_NAME;
		case ATTRIBUTE_UNIT:
			return Labels.UNIT;
		case ATTRIBUTE_DEPENDENCY_1:
			return Labels.INDEX_LIST_1;
		case ATTRIBUTE_DEPENDENCY_2:
			return Labels.INDEX_LIST_2;
		case ATTRIBUTE_CATEGORY:
			return Labels.CATEGORY;
		case ATTRIBUTE_SYMBOL:
			return Labels.SYMBOL;
		case ATTRIBUTE_DESCRIPTION:
			return Labels.DESCRIPTION;
		case ATTRIBUTE_REFERENCE:
			return Labels.REFERENCE;
		case ATTRIBUTE_PROPERTIES:
			return Labels.PROPERTIES;
		default:
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.belbezo.facilialib.gui.component.table.IBeanModel#getAttribute(int, java.lang.Object)
	 */
	public Object getAttribute(int attributeNumber, DatabaseDefinition bean)
	{
		switch (attributeNumber)
		{
		case ATTRIBUTE_NAME:
			return bean.getName();
		case ATTRIBUTE_FULL_NAME:
			return bean.getFullName();
		case ATTRIBUTE_UNIT:
			// The unit is looked up again by its name through UnitFactory; a definition with no
			// unit yields null without a lookup.
			return bean.getUnit() != null ? UnitFactory.getUnit(bean.getUnit().getName()) : null;
		case ATTRIBUTE_DEPENDENCY_1:
			// The two dependency columns show the definition's index lists at positions 0 and 1.
			return bean.getIndexList(0);
		case ATTRIBUTE_DEPENDENCY_2:
			return bean.getIndexList(1);
		case ATTRIBUTE_CATEGORY:
			return bean.getCategory();
		case ATTRIBUTE_SYMBOL:
			return bean.getSymbol();
		case ATTRIBUTE_DESCRIPTION:
			return bean.getDescription();
		case ATTRIBUTE_REFERENCE:
			// The reference column shows the definition's URL string.
			return bean.getUrl();
		// ATTRIBUTE_PROPERTIES has no case here, so it and any unknown number return null.
		default:
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.belbezo.facilialib.gui.component.table.IBeanModel#getAttributeClass(int)
	 */
	public Class<?> getAttributeClass(int attributeNumber)
	{
		// The classes listed here tell the table which renderer to pick for each column and must
		// match the values getAttribute returns.
		switch (attributeNumber)
		{
		case ATTRIBUTE_NAME:
			return String.class;
		case ATTRIBUTE_FULL_NAME:
			return String.class;
		case ATTRIBUTE_UNIT:
			return IUnit.class;
		case ATTRIBUTE_DEPENDENCY_1:
			return DatabaseIndexList.class;
		case ATTRIBUTE_DEPENDENCY_2:
			return DatabaseIndexList.class;
		case ATTRIBUTE_CATEGORY:
			return ICategory.class;
		case ATTRIBUTE_SYMBOL:
			return ISymbol.class;
		case ATTRIBUTE_DESCRIPTION:
			return HTMLText.class;
		case ATTRIBUTE_REFERENCE:
			return String.class;
		case ATTRIBUTE_PROPERTIES:
			return Map.class;
		default:
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.belbezo.facilialib.gui.component.table.IBeanModel#isEditable(int, java.lang.Object)
	 */
	public boolean isEditable(int attributeNumber, DatabaseDefinition bean)
	{
		// Every column of every bean is read-only, which is why setAttribute can stay empty.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.belbezo.facilialib.gui.component.table.IBeanModel#getPrototypeValue(int)
	 */
	public Object getPrototypeValue(int attributeNumber)
	{
		// No column supplies a prototype value; each returns null.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.belbezo.facilialib.gui.component.table.IBeanModel#isVisibleByDefault(int)
	 */
	public boolean isVisibleByDefault(int attributeNumber)
	{
		// All columns start visible.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.belbezo.facilialib.gui.component.table.IBeanModel#getProperty(int)
	 */
	public String getProperty(int attributeNumber)
	{
		return null;
	}

}
