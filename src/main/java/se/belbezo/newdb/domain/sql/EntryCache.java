/*
 * Loads, caches and writes the entries of an instance, each linking the instance, up to three
 * dimension indices, an optional distribution and a set of values. A single read goes through the
 * usp_SelectEntry procedure and resolves its links through the other caches reached by
 * getDatabase(), while iterateEntries reads a whole instance in chunks and fetches indices and
 * values with batched IN queries. Each statement is prepared on first use and again whenever
 * DatabaseUtil reports it closed or null. Both add paths bind the shared addStmt through addImpl
 * before executing it, and new ids come from generateId.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.facilialib.domain.valuecontainer.DefaultValueContainer;
import se.belbezo.facilialib.util.Util;
import se.belbezo.newdb.domain.DatabaseCollection;
import se.belbezo.newdb.domain.DatabaseDistribution;
import se.belbezo.newdb.domain.DatabaseEntry;
import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseValue;
import se.belbezo.newdb.domain.DatabaseValueType;
import se.belbezo.newdb.util.DatabaseUtil;

public class EntryCache extends AbstractDatabaseTableCache<DatabaseEntry>
{

	private static final long serialVersionUID = -4879420253863818517L;
	/**
	 * The statements are transient, so a deserialized cache holds none and prepares them again on
	 * first use.
	 */
	transient CallableStatement getByIdStmt;
	transient PreparedStatement getValuesStmt;
	transient PreparedStatement getByInstanceStmt;
	transient CallableStatement addStmt;
	transient PreparedStatement removeEntryStmt;
	transient PreparedStatement updateDistributionStmt;
	private transient CallableStatement selectByInstanceAndIndiciesStmt;

	@Override
	public String getIdColumn()
	{
		return "entry_id";
	}

	@Override
	public String getTableName()
	{
		return "tblEntries";
	}

	@Override
	public synchronized DatabaseEntry read(int id) throws SQLException
	{

		// Prepared once and reused; each call only rebinds the entry_id parameter by name.
		if (DatabaseUtil.isClosedOrNull(getByIdStmt))
		{
			String sql = "{call usp_SelectEntry(?)}";
			getByIdStmt = getDatabase().getConnection().prepareCall(sql);
		}

		getByIdStmt.setLong("entry_id", id);

		DatabaseEntry entry = null;

		ResultSet rs = getByIdStmt.executeQuery();
		if (rs.next())
		{
			int instanceId = rs.getInt("instance_id");
			int indexId1 = rs.getInt("index_id1");
			// getInt gives 0 for SQL NULL, so wasNull turns a missing link into the -1 sentinel
			// that the lookups below skip.
			if (rs.wasNull())
				indexId1 = -1;
			int indexId2 = rs.getInt("index_id2");
			if (rs.wasNull())
				indexId2 = -1;
			int indexId3 = rs.getInt("index_id3");
			if (rs.wasNull())
				indexId3 = -1;
			int distributionId = rs.getInt("distribution_id");
			if (rs.wasNull())
				distributionId = -1;

			GUID guid = GUID.create(rs.getString("guid"));

			// Linked objects come from the other caches, so an instance, index or distribution
			// shared by many entries is read only once.
			DatabaseInstance instance = getDatabase().getInstanceCache().getById(instanceId);
			DatabaseIndex index1 = (indexId1 != -1) ? getDatabase().getIndexCache().getById(indexId1) : null;
			DatabaseIndex index2 = (indexId2 != -1) ? getDatabase().getIndexCache().getById(indexId2) : null;
			DatabaseIndex index3 = (indexId3 != -1) ? getDatabase().getIndexCache().getById(indexId3) : null;
			DatabaseDistribution dist = (distributionId != -1) ? getDatabase().getDistributionCache().getById(
					distributionId) : null;

			// Each present index keeps its dimension's position, as in the entries iterator: a NULL
			// index_id1 with index_id2 set gives [null, index2].
			entry = new DatabaseEntry(id, instance, guid, dist);
			if (index1 != null)
				entry.setIndex(0, index1);
			if (index2 != null)
				entry.setIndex(1, index2);
			if (index3 != null)
				entry.setIndex(2, index3);
			// Values are attached before readInformation runs on the finished entry; an id with no
			// row gives null.
			List<DatabaseValue> values = readValues(entry);
			for (DatabaseValue value : values)
			{
				entry.putValue(value);
			}

			getDatabase().readInformation(entry);
		}

		return entry;
	}

	public synchronized List<DatabaseValue> readValues(DatabaseEntry entry) throws SQLException
	{

		// Each value id from tblValues is resolved through the value cache in result order; an
		// entry without values gives an empty list, not null.
		List<DatabaseValue> values = new ArrayList<DatabaseValue>();

		if (DatabaseUtil.isClosedOrNull(getValuesStmt))
		{
			String sql = "SELECT value_id FROM tblValues WHERE entry_id=?";
			getValuesStmt = getDatabase().getConnection().prepareStatement(sql);
		}

		getValuesStmt.setInt(1, entry.getId());

		ResultSet rs = getValuesStmt.executeQuery();
		while (rs.next())
		{
			int valueId = rs.getInt(1);
			DatabaseValue value = getDatabase().getValueCache().getById(valueId);
			values.add(value);
		}

		rs.close();

		return values;
	}

	public synchronized ClosableIterator<List<DatabaseEntry>> iterateEntries(DatabaseInstance instance)
			throws SQLException
	{
		// setup runs before the iterator is returned, so the caller receives it ready to produce
		// chunks and closes it through ClosableIterator.
		EntriesIterator i = new EntriesIterator(instance);
		i.setup();
		return i;
	}

	/**
	 * Walks the tblEntries rows of one instance; each processEntry call returns one chunk,
	 * building only entries missing from this cache and loading their indices, information and
	 * values in bulk.
	 */
	private class EntriesIterator extends AbstractDatabaseIterator<List<DatabaseEntry>>
	{
		private final DatabaseInstance instance;

		public EntriesIterator(DatabaseInstance instance) throws SQLException
		{
			this.instance = instance;
		}

		@Override
		public synchronized PreparedStatement prepareStatement() throws SQLException
		{
			String sql = "SELECT * FROM tblEntries WHERE instance_id=?";
			// A statement of its own per iterator, separate from the getByInstanceStmt field.
			PreparedStatement getByInstanceStmt = getDatabase().getConnection().prepareStatement(sql);
			getByInstanceStmt.setInt(1, instance.getId());
			return getByInstanceStmt;
		}

		@Override
		public synchronized List<DatabaseEntry> processEntry() throws SQLException
		{
			List<DatabaseEntry> chunk = new ArrayList<DatabaseEntry>();

			List<DatabaseEntry> readEntries = new ArrayList<DatabaseEntry>();
			int c = 0;
			// The do-while reads the current row first, so rs must already stand on a row when
			// processEntry is called. c counts only entries built here, not cache hits, so a chunk
			// closes after 101 new entries or when rows run out and may hold more than 101
			// entries. rs.next() runs before the count check, so a full chunk leaves the cursor on
			// the next unread row.
			do
			{
				int id = rs.getInt("entry_id");

				DatabaseEntry entry = getFromCache(id);
				if (entry == null)
				{
					int distributionId = rs.getInt("distribution_id");
					if (rs.wasNull())
						distributionId = -1;

					GUID guid = GUID.create(rs.getString("guid"));
					DatabaseDistribution dist = (distributionId != -1) ? getDatabase().getDistributionCache().getById(
							distributionId) : null;
					entry = new DatabaseEntry(id, instance, guid, dist);
					readEntries.add(entry);
					// Cached at once, so the batched consumers below can reach it through
					// getFromCache(entryId).
					putInCache(id, entry);
					c++;
				}

				chunk.add(entry);
			}
			while (rs.next() && c < 101);

			// Read indices
			final IndexCache indexCache = getDatabase().getIndexCache();
			// Only the newly built readEntries are queried, since entries taken from the cache
			// already carry indices and values.
			String readIndexSql = "select * from tblEntryToIndex where entry_id in ";
			SQLConsumer<ResultSet> readIndexConsumer = rs ->
			{
				int indexId = rs.getInt("index_id");
				int entryId = rs.getInt("entry_id");
				// dim_nr counts from 1 and setIndex from 0: dim_nr 2 fills position 1. An index_id
				// read as 0 gives a null index.
				int dim = rs.getInt("dim_nr") - 1;
				DatabaseIndex index = indexId != 0 ? indexCache.getById(indexId) : null;
				getFromCache(entryId).setIndex(dim, index);
			};
			DatabaseUtil.batchSelect(readIndexSql, readEntries, readIndexConsumer, getDatabase().getConnection());

			getDatabase().readInformation(readEntries);

			// Read values
			List<DatabaseValue> readValues = new ArrayList<DatabaseValue>();
			// The consumer reads these columns by position, so this order matters: value_id is 10,
			// entry_id 11, GUID 9.
			String readValueSql = "select value_type_id, distribution_argument_id, value_integer, value_float, "
					+ "value_bool, value_string, collection_id, undefined_id, GUID, value_id, entry_id "
					+ "from tblValues where entry_id in ";
			SQLConsumer<ResultSet> readValuesConsumer = rs ->
			{
				int valueId = rs.getInt(10);
				int entryId = rs.getInt(11);
				DatabaseValue databaseValue = getDatabase().getValueCache().getFromCache(valueId);
				// A value already in the value cache is only linked to its entry; readInformation
				// later runs only on values built here.
				if (databaseValue == null)
				{
					int typeId = rs.getInt(1);
					// A NULL value_type_id means the type is a distribution argument, looked up by
					// distribution_argument_id instead.
					if (rs.wasNull())
						typeId = -1;
					int distributionArgId = rs.getInt(2);
					GUID guid = GUID.create(rs.getString(9));

					Object value = null;
					DatabaseValueType type = null;

					if (typeId == -1)
						type = getDatabase().getDistributionArgumentCache().getById(distributionArgId);
					else
						type = getDatabase().getValueTypeCache().getById(typeId);

					// The type's Java class picks the column: Integer reads 3, Double 4, Boolean
					// 5, String 6, and a collection resolves column 7 through the collection
					// cache; any other class leaves the value null.
					if (type.getType() == Integer.class)
						value = rs.getObject(3, Integer.class);
					else if (type.getType() == Double.class)
						value = readDouble(rs, 4, 8);
					else if (type.getType() == Boolean.class)
						value = rs.getObject(5, Boolean.class);
					else if (type.getType() == String.class)
						value = rs.getString(6);
					else if (type.getType() == DatabaseCollection.class)
					{
						int collectionId = rs.getInt(7);
						value = getDatabase().getCollectionCache().getById(collectionId);
					}
					databaseValue = new DatabaseValue(valueId, type, value, guid);
					readValues.add(databaseValue);
					getDatabase().getValueCache().putInCache(valueId, databaseValue);
				}
				getFromCache(entryId).putValue(databaseValue);
			};
			DatabaseUtil.batchSelect(readValueSql, readEntries, readValuesConsumer, getDatabase().getConnection());

			getDatabase().readInformation(readValues);

			return chunk;
		}

	}

	public synchronized DatabaseEntry getByInstanceAndIndices(DatabaseInstance instance, DatabaseIndex[] indices)
			throws SQLException
	{

		if (DatabaseUtil.isClosedOrNull(selectByInstanceAndIndiciesStmt))
		{
			String sql = "{call usp_SelectEntryByIndices(?,?,?,?,?)}";
			selectByInstanceAndIndiciesStmt = getDatabase().getConnection().prepareCall(sql);
		}

		// All three index parameters are reset to NULL on each call so none carries over, then
		// position k binds index(k+1)Id: [i5, null] gives index1Id 5 and the other two NULL.
		int dimension = instance.getDefinition().getDimension();

		selectByInstanceAndIndiciesStmt.setInt("dimension", dimension);
		selectByInstanceAndIndiciesStmt.setLong("instance_id", instance.getId());
		selectByInstanceAndIndiciesStmt.setNull("index1Id", java.sql.Types.BIGINT);
		selectByInstanceAndIndiciesStmt.setNull("index2Id", java.sql.Types.BIGINT);
		selectByInstanceAndIndiciesStmt.setNull("index3Id", java.sql.Types.BIGINT);
		for (int k = 0; k < indices.length; k++)
			if (indices[k] != null)
				selectByInstanceAndIndiciesStmt.setLong("index" + (k + 1) + "Id", indices[k].getId());

		ResultSet rs = selectByInstanceAndIndiciesStmt.executeQuery();

		int id = -1;
		if (rs.next())
			id = rs.getInt("entry_id");

		rs.close();

		// The statement is closed after each call, so the next call prepares it again.
		selectByInstanceAndIndiciesStmt.close();

		// The id goes through getById, so an entry already cached is returned as is.
		if (id != -1)
			return getById(id);

		return null;
	}

	public synchronized DatabaseEntry add(DatabaseInstance instance, DatabaseIndex[] indices) throws SQLException
	{

		// The entry holds an index per dependency, as one read from the database does.
		DatabaseEntry entry = new DatabaseEntry(instance, Arrays.copyOf(indices, instance.getDefinition().getDimension()));
		// copyOf pads or cuts the array to the dimension: dimension 3 with one index gives [i,
		// null, null].
		entry.setId(getDatabase().generateId());

		if (DatabaseUtil.isClosedOrNull(addStmt))
		{
			String sql = "{call usp_addEntry(?,?,?,?,?,?,?)}";
			addStmt = getDatabase().getConnection().prepareCall(sql);
		}

		// addImpl only binds parameters, so addStmt must be prepared first; the entry is cached
		// only after executeUpdate returns.
		addImpl(instance, indices, entry);

		addStmt.executeUpdate();

		putInCache(entry.getId(), entry);

		return entry;

	}

	public void addImpl(DatabaseInstance instance, DatabaseIndex[] indices, DatabaseEntry entry) throws SQLException
	{
		// Binds the seven usp_addEntry parameters on addStmt without executing it, so add can
		// execute and createEntriesFor can batch. Slots missing from the array or null become
		// NULL; positions after the third are not bound.
		int dimensions = instance.getDefinition().getDimension();
		addStmt.setInt("dimensions", dimensions);
		addStmt.setLong("entry_id", entry.getId());
		addStmt.setInt("instance_id", instance.getId());
		if (indices.length > 0 && indices[0] != null)
			addStmt.setLong("index1Id", indices[0].getId());
		else
			addStmt.setNull("index1Id", java.sql.Types.BIGINT);

		if (indices.length > 1 && indices[1] != null)
			addStmt.setLong("index2Id", indices[1].getId());
		else
			addStmt.setNull("index2Id", java.sql.Types.BIGINT);

		if (indices.length > 2 && indices[2] != null)
			addStmt.setLong("index3Id", indices[2].getId());
		else
			addStmt.setNull("index3Id", java.sql.Types.BIGINT);

		addStmt.setString("GUID", entry.getGuid().toString());
	}

	public synchronized void updateEntry(DatabaseEntry entry, DatabaseDistribution dist,
			Map<DatabaseValueType, DatabaseValue> values) throws SQLException
	{

		// -1 stands for no distribution on either side, so going from none to none makes no
		// database call.
		int oldDistId = (entry.getDistribution() != null) ? entry.getDistribution().getId() : -1;
		int newDistId = (dist != null) ? dist.getId() : -1;

		// Distribution
		// -------------------------------------------------------------------

		if (oldDistId != newDistId)
		{
			if (DatabaseUtil.isClosedOrNull(updateDistributionStmt))
			{
				String sql = "{call usp_AddDistributionToEntry(?,?)}";
				updateDistributionStmt = getDatabase().getConnection().prepareCall(sql);
			}

			updateDistributionStmt.setInt(1, entry.getId());
			if (dist != null)
				updateDistributionStmt.setInt(2, dist.getId());
			else
				updateDistributionStmt.setNull(2, java.sql.Types.INTEGER);
			updateDistributionStmt.execute();

			// The entry changes in memory only after the procedure ran, so a failing call leaves
			// its old distribution.
			entry.setDistribution(dist);
		}

		// Values
		// -------------------------------------------------------------------

		Map<DatabaseValueType, DatabaseValue> currentValues = entry.getValues();
		// The union visits each type once: present only before means remove, present only now with
		// non-null content means add, and present in both means update when Util.safeEquals finds
		// the contents differ.
		Set<DatabaseValueType> allTypes = new HashSet<DatabaseValueType>(currentValues.keySet());
		allTypes.addAll(values.keySet());

		for (DatabaseValueType type : allTypes)
		{
			DatabaseValue old = currentValues.get(type);
			DatabaseValue newValue = values.get(type);

			if (old == null)
			{
				// Previously no value
				if (newValue == null || newValue.getValue() == null)
				{ // No value now either, do nothing
				}
				else
				// New value, add
				{
					getDatabase().getValueCache().add(entry, type, newValue.getValue());
				}
			}
			else
			{
				// Previously value, now no
				if (newValue == null)
				{ // Value removed, remove it
					getDatabase().getValueCache().remove(entry, old);
				}
				else
				{ // New value, update
					if (!Util.safeEquals(old.getValue(), newValue.getValue()))
						getDatabase().getValueCache().update(old, newValue.getValue());
				}
			}
		}
	}

	/**
	 * Creates one entry for every index combination of the definition and sends all inserts in one
	 * batch with auto-commit off. A failure rolls the batch back and caches none of the entries.
	 */
	public synchronized Map<DefaultValueContainer.IndexKey, DatabaseEntry> createEntriesFor(DatabaseInstance instance)
			throws SQLException
	{

		if (DatabaseUtil.isClosedOrNull(addStmt))
		{
			String sql = "{call usp_addEntry(?,?,?,?,?,?,?)}";
			addStmt = getDatabase().getConnection().prepareCall(sql);
		}

		try
		{
			Map<DefaultValueContainer.IndexKey, DatabaseEntry> entries = new HashMap<DefaultValueContainer.IndexKey, DatabaseEntry>();
			// Each combination becomes one entry with a fresh id, bound by addImpl and queued with
			// addBatch, keyed in the map by its index array.
			Iterator<DatabaseIndex[]> iterateIndices = DatabaseUtil.iterateIndices(instance.getDefinition(), true);
			while (iterateIndices.hasNext())
			{
				DatabaseIndex[] indices = iterateIndices.next();
				DatabaseEntry entry = new DatabaseEntry(instance, indices);
				entry.setId(getDatabase().generateId());

				addImpl(instance, indices, entry);
				addStmt.addBatch();

				entries.put(new DefaultValueContainer.IndexKey((Object[]) indices), entry);
			}

			// Auto-commit goes off only here, so a rollback never gives back ids that generateId
			// has allocated above.
			getDatabase().getConnection().setAutoCommit(false);
			addStmt.executeBatch();
			// Entries reach the cache only after executeBatch succeeds.
			for (DatabaseEntry entry : entries.values())
				putInCache(entry.getId(), entry);

			return entries;
		}
		catch (SQLException e)
		{
			// Nothing of the failed call stays queued on the shared statement or written.
			addStmt.clearBatch();
			// A failure before auto-commit was switched off sent nothing, so no rollback runs
			// then.
			if (!getDatabase().getConnection().getAutoCommit())
				getDatabase().getConnection().rollback();
			throw e;
		}
		finally
		{
			// Under JDBC, switching auto-commit back on commits the open transaction, so the batch
			// is committed here.
			getDatabase().getConnection().setAutoCommit(true);
		}
	}

}
