/*
 * Keeps a workbook view on top of the simple database model: three parallel lists hold, at the
 * same index, a sheet's name, instances and definitions, while each instance or definition put on
 * a sheet is also registered once in the inherited model lists. The sheet add and remove methods
 * change all three lists together, so name and index accessors reach the same sheet. getInstance
 * finds instances by GUID or by content and remembers its last hit.
 */
package se.belbezo.newdb.domain.excel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.facilialib.util.Util;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabasePropertyValue;
import se.belbezo.newdb.domain.DatabaseTag;
import se.belbezo.newdb.domain.SimpleDatabaseModel;

public class ExcelDatabaseModel extends SimpleDatabaseModel
{

	/**
	 * Index i here, in sheetInstances and in sheetDefinitions describes the same sheet, so these
	 * lists must be grown, shrunk or reordered together.
	 */
	private final List<String> sheetNames = new ArrayList<>();
	private final List<List<DatabaseInstance>> sheetInstances = new ArrayList<>();
	private final List<List<DatabaseDefinition>> sheetDefinitions = new ArrayList<>();
	/**
	 * Holds the last hit of getInstance, which is checked before the full scan. It is dropped when
	 * that instance is removed or the project cleared.
	 */
	private DatabaseInstance lastReturnedInstance;

	@Override
	public void clearCurrentProject()
	{
		super.clearCurrentProject();
		lastReturnedInstance = null;
		sheetNames.clear();
		sheetInstances.clear();
		sheetDefinitions.clear();
	}

	public List<String> getSheetNames()
	{
		return sheetNames;
	}

	public List<DatabaseInstance> getSheetInstances(String sheetName)
	{
		// An unknown name makes indexOf return -1, so get throws IndexOutOfBoundsException; the
		// list returned is the live sheet list, not a copy.
		return sheetInstances.get(sheetNames.indexOf(sheetName));
	}

	public List<DatabaseInstance> getInstances(int sheetIndex)
	{
		return sheetInstances.get(sheetIndex);
	}

	public List<DatabaseDefinition> getSheetDefinitions(String sheetName)
	{
		return sheetDefinitions.get(sheetNames.indexOf(sheetName));
	}

	public List<DatabaseDefinition> getDefinitions(int sheetIndex)
	{
		return sheetDefinitions.get(sheetIndex);
	}

	public void addSheet(String sheet)
	{
		addSheet(sheetNames.size(), sheet);
	}

	public void addSheet(int index, String sheet)
	{
		sheetNames.add(index, sheet);
		sheetInstances.add(index, new ArrayList<>());
		sheetDefinitions.add(index, new ArrayList<>());
	}

	public void removeSheet(int index)
	{
		// Walking backwards matters because removeInstance(index, instance) deletes from this same
		// list; each instance also leaves the whole model before the sheet's three slots are
		// removed.
		List<DatabaseInstance> instances = getInstances(index);
		for (int i = instances.size() - 1; i >= 0; i--)
		{
			DatabaseInstance instance = instances.get(i);
			removeInstance(index, instance);
		}
		sheetInstances.remove(index);
		sheetDefinitions.remove(index);
		sheetNames.remove(index);
	}

	public void setSheetName(int index, String name)
	{
		sheetNames.set(index, name);
	}

	public void addDefinition(String sheet, DatabaseDefinition def)
	{
		addDefinition(getSheetIndex(sheet), def);
	}

	public void removeDefinition(int sheetIndex, DatabaseDefinition def)
	{
		// The definition leaves the sheet even when the model lacks it; a failing model removal is
		// printed, not thrown.
		sheetDefinitions.get(sheetIndex).remove(def);
		if (definitions.contains(def))
		{
			try
			{
				removeDefinition(def);
			}
			catch (DatabaseException willNotPass)
			{
				willNotPass.printStackTrace();
			}
		}
	}

	public void addInstance(String sheet, DatabaseInstance instance)
	{
		addInstance(getSheetIndex(sheet), instance);
	}

	public int getSheetIndex(String sheet)
	{
		return sheetNames.indexOf(sheet);
	}

	public void addInstance(int sheetIndex, DatabaseInstance instance)
	{
		// An instance already in the model, such as one shown on another sheet, is not registered
		// twice but still joins this sheet.
		if (!instances.contains(instance))
			addInstance(instance);
		sheetInstances.get(sheetIndex).add(instance);
	}

	@Override
	public void removeInstance(DatabaseInstance instance) throws DatabaseException
	{
		if (instance == lastReturnedInstance)
			lastReturnedInstance = null;
		super.removeInstance(instance);
	}

	public void removeInstance(int sheetIndex, DatabaseInstance instance)
	{
		// This also removes the instance from the whole model, through the override above, which
		// clears the getInstance cache; an exception is printed, not thrown.
		if (instances.contains(instance))
		{
			try
			{
				removeInstance(instance);
			}
			catch (DatabaseException shallNotPass)
			{
				shallNotPass.printStackTrace();
			}
		}
		sheetInstances.get(sheetIndex).remove(instance);
	}

	public void addDefinition(int index, DatabaseDefinition def)
	{
		if (!definitions.contains(def))
			addDefinition(def);
		sheetDefinitions.get(index).add(def);
	}

	public int getNumberOfSheets()
	{
		return sheetNames.size();
	}

	public String getSheet(int i)
	{
		return sheetNames.get(i);
	}
	
	/**
	 * A non-null guid matches on GUID alone; otherwise a match needs the same definition object,
	 * equal tags, which must then be non-null, and property maps that are equal or both empty. The
	 * cached hit is tried first, then the model instances in order up to the first match; a hit
	 * updates the cache, a miss leaves it as it was.
	 */
	public DatabaseInstance getInstance(GUID guid, List<DatabaseTag> tags, DatabaseDefinition definition, Map<String, DatabasePropertyValue> propertyValues)
	{
		DatabaseInstance instance = null;
		if (lastReturnedInstance != null)
		{
			if (guid != null)
			{
				if (guid.equals(lastReturnedInstance.getGuid()))
					instance = lastReturnedInstance;
			}
			else
			{
				if (definition == lastReturnedInstance.getDefinition() && tags.equals(lastReturnedInstance.getTags()))
				{
					boolean empty = CollectionUtil.isEmpty(propertyValues) && CollectionUtil.isEmpty(lastReturnedInstance.getPropertyValues()); 
					if (empty || Util.safeEquals(propertyValues, lastReturnedInstance.getPropertyValues()))
					{
						instance = lastReturnedInstance;
					}
				}
			}
		}
		for (int i = 0; instance == null && i < instances.size(); i++)
		{
			DatabaseInstance search = instances.get(i);
			if (guid != null)
			{
				if (guid.equals(search.getGuid()))
					instance =  search;
			}
			else
			{
				if (definition == search.getDefinition() && tags.equals(search.getTags()))
				{
					boolean empty = CollectionUtil.isEmpty(propertyValues) && CollectionUtil.isEmpty(search.getPropertyValues()); 
					if (empty || Util.safeEquals(propertyValues, search.getPropertyValues()))
					{
						instance = search;
					}
				}
			}
		}
		if (instance != null)
			lastReturnedInstance = instance;

		return instance;
	}
}
