package se.belbezo.newdb.domain.excel;

import se.belbezo.facilialib.domain.common.INamedObject;

/**
 * Keys of the export options read through a property filter, plus the enum choices some of them
 * take.
 */
public interface IExcelDatabaseConstants
{
	public static final String PROPERTY_EXPORT_EMPTY_VALUES = "export-empty-values";
	public static final String PROPERTY_EXPORT_DEFAULT_FOR_EMPTY = "export-default-for-empty";
	public static final String PROPERTY_EXPORT_DEFAULT_INDICES = "export-default-indices";
	/**
	 * The key text differs from the constant name. Settings are matched on "pack-columns".
	 */
	public static final String PROPERTY_ADJUST_COLUMN_WIDTHS = "pack-columns";
	public static final String PROPERTY_OPEN_AFTER = "open-after";
	public static final String PROPERTY_DEFINITIONS_ON_FIRST_PAGE = "definitions-on-first-page";
	/**
	 * What kind to filter.
	 * @see HeaderFilter
	 */
	public static final String PROPERTY_HEADER_FILTER = "header-filter";
	/**
	 * What should be included.
	 * @see Include
	 */
	public static final String PROPERTY_INCLUDE = "include";
	/**
	 * Color the background on alternate rows, entries or instances.
	 * @see AlternateBackground
	 */
	public static final String PROPERTY_ALTERNATE_BACKGROUND = "alternate-background";

	/**
	 * Always create the property even if there is no data for it. 
	 */
	public static final String PROPERTY_ALWAYS_EXPORT_PROPERTY = "always-create-property";
	/**
	 * What value pages should appear, of project value types and distribution value types.
	 */
	public static final String PROPERTY_VALUE_TYPES = "value-types";

	
	/**
	 * Choices for PROPERTY_HEADER_FILTER. getName returns the display label, not the constant
	 * name.
	 */
	public static enum HeaderFilter implements INamedObject<HeaderFilter>
	{
		NONE("None"),
		DEFINITION("Definition"),
		VALUE("Value");
		
		String name;
		
		private HeaderFilter(String name)
		{
			this.name = name;
		}
		
		@Override
		public String getName()
		{
			return name;
		}
	}
	/**
	 * Choices for PROPERTY_INCLUDE. The label "All" means values and definitions.
	 */
	public static enum Include implements INamedObject<Include>
	{
		VALUES_AND_DEFINITIONS("All"),
		DEFINITIONS_ONLY("Definitions only");
		
		String name;
		
		private Include(String name)
		{
			this.name = name;
		}
		
		@Override
		public String getName()
		{
			return name;
		}
	}
	/**
	 * Choices for PROPERTY_ALTERNATE_BACKGROUND: which unit the shading alternates on, or off.
	 */
	public static enum AlternateBackground implements INamedObject<AlternateBackground>
	{
		OFF("Off"),
		ROWS("Rows"),
		ENTRIES("Entries"),
		INSTANCES("Instances");
		
		String name;
		
		private AlternateBackground(String name)
		{
			this.name = name;
		}
		
		@Override
		public String getName()
		{
			return name;
		}
	}
}
