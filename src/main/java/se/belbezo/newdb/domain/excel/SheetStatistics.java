/*
 * Works out what one spreadsheet sheet will contain, namely its definitions, instances, entries
 * and index lists, and which columns to create for them. The constructor does everything in a
 * fixed order: instances first, since definitions may be derived from them, then entries, index
 * lists, value types and column flags, and last the definition and value headers, which read all
 * of these. Column lookups afterwards map property keys to the positions recorded while the
 * headers were built.
 */
package se.belbezo.newdb.domain.excel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.domain.common.IDataObject;
import se.belbezo.facilialib.domain.valuecontainer.IIndexList;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.math.common.PropertyInfo;
import se.belbezo.newdb.domain.AbstractDatabaseObject;
import se.belbezo.newdb.domain.DatabaseCollection;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseDistributionArgument;
import se.belbezo.newdb.domain.DatabaseEntry;
import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseValueType;
import se.belbezo.newdb.domain.excel.ExcelDatabaseIO.Header;
import se.belbezo.newdb.domain.excel.ExcelDatabaseIO.PropertyHeader;
import se.belbezo.newdb.domain.excel.ExcelDatabaseIO.SubHeader;
import se.belbezo.newdb.util.DatabaseUtil;
import se.belbezo.newdb.util.IPropertyFilter;

/**
 * Collects the statistics to create an excel sheet.
 */
public class SheetStatistics
{

	private List<DatabaseDefinition> currentDefinitions;
	private List<DatabaseInstance> currentInstances;
	private List<DatabaseEntry> currentEntries;
	private List<DatabaseIndexList> currentIndexLists;
	private boolean hasPDF;
	private boolean hasTags;
	private final List<DatabaseValueType> currentDataTypes, currentDistTypes;
	private boolean hasReferences, hasComments;
	private final IPropertyFilter filter;
	private final ExcelDatabaseModel database;
	private final boolean exportEmpty;
	private final Set<String> definitionPropertyKeys;
	private final String sheet;
	private final boolean exportDefaultForEmpty, exportDefaultIndices;
	private List<String> definitionHeader;
	private Map<String, Integer> definitionPropertyPosition;
	private SubHeader parameterHeader;
	private SubHeader valueHeader;
	private SubHeader dependenciesHeader;
	private SubHeader dataHeader;
	private SubHeader distributionHeader;
	private SubHeader referencesHeader;
	private SubHeader exportInfoHeader;
	private Map<String, Integer> valuePropertyPosition;

	/**
	 * filter is called directly here, so it must be non-null for this constructor even though
	 * addDefinitionHeader accepts null; types is read only when the filter accepts the
	 * always-export property.
	 */
	public SheetStatistics(String sheet, IPropertyFilter filter, ExcelDatabaseModel database, boolean exportEmpty, boolean exportDefaultForEmpty, boolean exportDefaultIndices, Set<DatabaseValueType> types)
	{
		this.filter = filter;
		this.database = database;
		this.sheet = sheet;
		this.exportEmpty = exportEmpty;
		this.exportDefaultForEmpty = exportDefaultForEmpty;
		this.exportDefaultIndices = exportDefaultIndices;

		findInstances();
		findDefinitions();
		findEntries();
		findIndexLists();
		
		// Entry value types are split by class: DatabaseDistributionArgument types go to the
		// distribution columns, all others to the data columns.
		Set<DatabaseValueType> statTypes = new HashSet<>();
		Set<DatabaseValueType> distTypes = new HashSet<>();
		for (DatabaseEntry entry : currentEntries)
		{
			for (DatabaseValueType type : entry.getValues().keySet())
			{
				if (type instanceof DatabaseDistributionArgument)
					distTypes.add(type);
				else
					statTypes.add(type);
			}
		}
		
		// With always-export accepted, the column flags follow the filter alone and the data types
		// come from the caller's set, so columns appear even without data; distribution types
		// still come from the entries.
		if (filter.acceptProperty(IExcelDatabaseConstants.PROPERTY_ALWAYS_EXPORT_PROPERTY))
		{
			this.hasComments = filter.acceptProperty(AbstractDatabaseObject.COMMENT.getKey());
			this.hasReferences = filter.acceptProperty(AbstractDatabaseObject.REFERENCE.getKey());
			this.hasPDF = filter.acceptProperty(DatabaseEntry.PDF.getKey());
			this.hasTags = filter.acceptProperty(DatabaseInstance.TAGS.getKey());
			currentDataTypes = new ArrayList<> (types);
			currentDistTypes = new ArrayList<> (distTypes);
		}
		else
		{
			// Otherwise the comment, reference and PDF flags need both filter acceptance and some
			// entry with such data, each scan stopping at the first hit; the tags flag below
			// depends only on the instances.
			if (filter.acceptProperty(AbstractDatabaseObject.COMMENT.getKey()))
			{
				for (DatabaseEntry entry : currentEntries)
				{
					if (!CollectionUtil.isEmpty(entry.getCommentIds()))
					{
						hasComments = true;
						break;
					}
				}
			}
			if (filter.acceptProperty(AbstractDatabaseObject.REFERENCE.getKey()))
			{
				for (DatabaseEntry entry : currentEntries)
				{
					if (!CollectionUtil.isEmpty(entry.getReferenceIds()))
					{
						hasReferences = true;
						break;
					}
				}
			}
			if (filter.acceptProperty(DatabaseEntry.PDF.getKey()))
			{
				for (DatabaseEntry entry : currentEntries)
				{
					if (entry.getDistribution() != null)
					{
						hasPDF = true;
						break;
					}
				}
			}
			currentDataTypes = new ArrayList<>(statTypes);
			currentDistTypes = new ArrayList<>(distTypes);

			for (DatabaseInstance instance : currentInstances)
			{
				if (!CollectionUtil.isEmpty(instance.getTags()))
				{
					hasTags = true;
					break;
				}
			}
		}

		// The type sets have no defined order, so sorting fixes the column order of the data and
		// distribution groups.
		Collections.sort(currentDataTypes);
		Collections.sort(currentDistTypes);

		definitionPropertyKeys = new HashSet<>();
		for (DatabaseDefinition definition : currentDefinitions)
		{
			definitionPropertyKeys.addAll(definition.getPropertyKeys());
		}

		createDefinitionHeader();
		createValueHeader();
	}

	private void createDefinitionHeader()
	{
		definitionHeader = new ArrayList<>();
		definitionPropertyPosition = new HashMap<>();
		addDefinitionHeader(DatabaseDefinition.NAME.getName());
		addDefinitionHeader(DatabaseDefinition.DEPENDENCIES.getName());
		addDefinitionHeader(DatabaseDefinition.UNIT.getName());
		// Name, Dependencies and Unit come first; the remaining keys follow in HashSet iteration
		// order, which is unspecified.
		for (String key : definitionPropertyKeys)
			addDefinitionHeader(key);
	}
	/**
	 * Builds a two-level header: a Values group holding Parameter, then optionally Dependencies,
	 * Data, Distribution, References and Export info, each made of property columns.
	 */
	private void createValueHeader()
	{
		valueHeader = new SubHeader("Values");
		parameterHeader = valueHeader.add(new SubHeader("Parameter"));
		parameterHeader.add(new PropertyHeader(DatabaseDefinition.NAME));
		addIfAccepted(parameterHeader, DatabaseDefinition.UNIT);

		List<DatabaseIndexList> deps = getIndexLists();
		if (deps.size() > 0)
		{
			dependenciesHeader = valueHeader.add(new SubHeader("Dependencies"));
			for (int i = 0; i < deps.size(); i++)
			{
				dependenciesHeader.add(new PropertyHeader(deps.get(i).getName(), deps.get(i).getName(), IIndexList.class));
			}
		}
		
		if (getDataTypes().size() > 0)
		{
			dataHeader = valueHeader.add(new SubHeader("Data"));
			List<DatabaseValueType> dataTypes = getDataTypes();
			// When CYCLIC or INTERPOLATION is itself a data type it gets its own column from the
			// else branch, so the collection type skips adding it again.
			boolean containsCyclic = dataTypes.stream().anyMatch((type) -> type.getName().equals(DatabaseCollection.CYCLIC.getName()));
			boolean containsInterpolation = dataTypes.stream().anyMatch((type) -> type.getName().equals(DatabaseCollection.INTERPOLATION.getName()));
			for (DatabaseValueType type : dataTypes)
			{
				if (DatabaseValueType.TYPE_COLLECTION.getName().equals(type.getName()))
				{
					dataHeader.add(new PropertyHeader(DatabaseCollection.X_VALUE));
					dataHeader.add(new PropertyHeader(DatabaseCollection.Y_VALUE));
					if (!containsCyclic) 
						addIfAccepted(dataHeader, DatabaseCollection.CYCLIC);
					if (!containsInterpolation)
						addIfAccepted(dataHeader, DatabaseCollection.INTERPOLATION);
				}
				else
				{
					dataHeader.add(new PropertyHeader(type.getMetadata()));
				}
			}
		}

		if (hasPDF)
		{
			distributionHeader = valueHeader.add(new SubHeader("Distribution"));
			distributionHeader.add(new PropertyHeader(DatabaseEntry.PDF));
			for (DatabaseValueType type : getDistributionTypes())
			{
				distributionHeader.add(new PropertyHeader(type.getMetadata()));
			}
		}
		if (hasEntryReferences() || hasEntryComments())
		{
			referencesHeader = valueHeader.add(new SubHeader("References"));
			if (hasEntryReferences())
			{
				referencesHeader.add(new PropertyHeader(AbstractDatabaseObject.REFERENCE));
			}
			if (hasEntryComments())
			{
				referencesHeader.add(new PropertyHeader(AbstractDatabaseObject.COMMENT));
			}
		}
		// The group is created if tags exist or any of the GUID, type or id columns is accepted,
		// and then holds only those that pass.
		if (hasTags || filter.acceptProperty(DatabaseInstance.DBGUID.getName()) || filter.acceptProperty(DatabaseUtil.TYPE.getName()) || filter.acceptProperty(IDataObject.ID.getName()))
		{
			exportInfoHeader = valueHeader.add(new SubHeader("Export info"));
			if (hasTags)
			{
				exportInfoHeader.add(new PropertyHeader(DatabaseInstance.TAGS));
			}
			addIfAccepted(exportInfoHeader, DatabaseInstance.DBGUID);
			addIfAccepted(exportInfoHeader, IDataObject.ID);
			addIfAccepted(exportInfoHeader, DatabaseUtil.TYPE);
		}
		// Add all properties to the map.
		valuePropertyPosition = new HashMap<>();
		// Each child of valueHeader is a SubHeader and each grandchild a PropertyHeader, as built
		// above, so the casts hold; each property key maps to its header's start.
		for (Header header : valueHeader.getHeaders())
		{
			for (Header h : ((SubHeader)header).getHeaders())
			{
				valuePropertyPosition.put(((PropertyHeader)h).getProperty(), h.getStart());
			}
		}
	}

	private void addIfAccepted(SubHeader header, PropertyInfo<?> property)
	{
		if (filter.acceptProperty(property.getName()))
			header.add(new PropertyHeader(property));
	}

	private void findInstances()
	{
		// getSheetInstances returns the model's live list, so this sort reorders that sheet inside
		// the model too; with a null sheet there are no instances.
		currentInstances = sheet != null ? database.getSheetInstances(sheet) : Collections.emptyList();
		Collections.sort(currentInstances);
	}

	private void findDefinitions()
	{
		List<DatabaseDefinition> sheetDefinitions = sheet != null ? database.getSheetDefinitions(sheet) : database.getDefinitions();
		// If no definitions are listed, the distinct definitions of the current instances are used
		// instead; for a null sheet with an empty model this gives an empty list.
		if (CollectionUtil.isEmpty(sheetDefinitions))
		{
			Set<DatabaseDefinition> defs = new HashSet<>();
			for (DatabaseInstance instance : currentInstances)
				defs.add(instance.getDefinition());
			currentDefinitions = new ArrayList<>(defs);
		}
		else
		{
			currentDefinitions = new ArrayList<>(sheetDefinitions);
		}
		Collections.sort(currentDefinitions);
	}

	private void findEntries()
	{
		currentEntries = new ArrayList<>();

		for (DatabaseInstance instance : currentInstances)
		{
			// Visits every index combination of each instance's definition and keeps only entries
			// that exist and pass the export options.
			Iterator<DatabaseIndex[]> i = DatabaseUtil.iterateIndices(instance.getDefinition(), true);
			while (i.hasNext())
			{
				DatabaseIndex[] indices = i.next();
				DatabaseEntry entry = database.getEntry(instance, indices);
				if (entry != null)
				{
					// Keeping empties and default indices without mixing in defaults means none of
					// the checks below could drop the entry, so it is added at once.
					if (exportEmpty && exportDefaultIndices && !exportDefaultForEmpty)
					{
						currentEntries.add(entry);
						continue;
					}
					// Entries that DatabaseUtil.areIndicesDefault reports are skipped unless
					// default indices are exported.
					if (!exportDefaultIndices && DatabaseUtil.areIndicesDefault(entry))
						continue;
					if (exportDefaultForEmpty)
					{
						try
						{
							// On failure the error is printed and the unmixed entry is kept.
							entry = DatabaseUtil.mixWithDefaults(database, entry);
						}
						catch (DatabaseException e)
						{
							e.printStackTrace();
						}
					}
					
					// The empty test runs after mixing: with exportEmpty false and
					// exportDefaultForEmpty true, an entry empty before mixing is kept only if
					// mixing filled it.
					if (entry.isEmpty() && !exportEmpty)
						continue;
						
					currentEntries.add(entry);
				}
			}
		}
	}
	
	private void findIndexLists()
	{
		// The TreeSet drops index lists shared by several definitions and orders the rest
		// naturally, which is also the Dependencies column order.
		Set<DatabaseIndexList> indexLists = new TreeSet<>();
		for (DatabaseDefinition def : currentDefinitions)
			indexLists.addAll(def.getIndexLists());
		currentIndexLists = new ArrayList<DatabaseIndexList>(indexLists);
	}

	public boolean hasPDF()
	{
		return hasPDF;
	}

	public List<DatabaseValueType> getDistributionTypes()
	{
		return currentDistTypes;
	}

	public List<DatabaseValueType> getDataTypes()
	{
		return currentDataTypes;
	}

	public boolean hasEntryReferences()
	{
		return hasReferences;
	}

	public boolean hasEntryComments()
	{
		return hasComments;
	}

	public List<DatabaseDefinition> getDefinitions()
	{
		return currentDefinitions;
	}

	public List<DatabaseInstance> getInstances()
	{
		return currentInstances;
	}

	public List<DatabaseEntry> getEntries()
	{
		return currentEntries;
	}

	public List<DatabaseIndexList> getIndexLists()
	{
		return currentIndexLists;
	}

	public List<String> getDefinitionHeader()
	{
		return definitionHeader;
	}
	private void addDefinitionHeader(String key)
	{
		// A null filter accepts every key. Positions are the map size before insertion, so
		// accepted keys get consecutive columns: if Dependencies is rejected, Name is 0 and Unit
		// 1.
		if (filter == null || filter.acceptProperty(key))
		{
			definitionHeader.add(key);
			definitionPropertyPosition.put(key, definitionPropertyPosition.size());
		}
	}
	public int getDefinitionColumn(String property)
	{
		// Unboxing throws NullPointerException for a key that was filtered out or never added,
		// unlike getValueColumn, which returns -1.
		return definitionPropertyPosition.get(property);
	}
	public int getValueColumn(String property)
	{
		Integer i = valuePropertyPosition.get(property);
		return i != null ? i : -1;
	}
	public SubHeader getParameterHeader()
	{
		return parameterHeader;
	}
	public SubHeader getValueHeader()
	{
		return valueHeader;
	}
	public SubHeader getDependenciesHeader()
	{
		return dependenciesHeader;
	}
	public SubHeader getDataHeader()
	{
		return dataHeader;
	}
	public SubHeader getDistributionHeader()
	{
		return distributionHeader;
	}
	public SubHeader getReferencesHeader()
	{
		return referencesHeader;
	}
	public SubHeader getExportInfoHeader()
	{
		return exportInfoHeader;
	}
	public int getIndexListColumn(DatabaseIndexList indexList)
	{
		// dependenciesHeader exists only when there is at least one index list; otherwise this
		// throws NullPointerException.
		return dependenciesHeader.getColumn(indexList.getName());
	}
	public boolean hasTags()
	{
		return hasTags;
	}
}
