/*
 * Stores numeric collections as one header row in tblCollections plus one row per point in
 * tblCollectionData, linked by collection_id. addData writes a collection's points as a single
 * batched transaction. update reuses that transaction, so its header change and the delete of old
 * points commit or roll back together with the new points. read rebuilds a collection from both
 * tables and reads second values only for MAP collections. Statements are prepared lazily into
 * transient fields and prepared again when found closed or null.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import se.belbezo.newdb.domain.DatabaseCollection;
import se.belbezo.newdb.domain.DatabaseCollectionType;
import se.belbezo.newdb.domain.DatabaseInterpolationType;
import se.belbezo.newdb.util.DatabaseUtil;

public class CollectionCache extends AbstractDatabaseTableCache<DatabaseCollection> {

	private static final long serialVersionUID = 2290857244829656104L;
	transient PreparedStatement getDataByIdStmt;
	transient PreparedStatement getCollectionByIdStmt;
	transient PreparedStatement addStmt;
	transient PreparedStatement removeStmt;
	transient PreparedStatement addDataStmt;
	transient PreparedStatement removeDataStmt;
	private transient PreparedStatement updateStmt;

	@Override
	public String getIdColumn() {
		return "collection_id";
	}

	@Override
	public String getTableName() {
		return "tblCollections";
	}

	/**
	 * Both types are stored as enum ordinals, so reordering the constants of either enum changes
	 * how existing rows read back. The id is set before addData because every point row is keyed
	 * by collection.getId().
	 */
	public void add(DatabaseCollection collection) throws SQLException {
		if (DatabaseUtil.isClosedOrNull(addStmt)) {
			String sql = "INSERT INTO tblCollections( collection_id, collection_type_id, interpolation_type_id, is_cyclic ) VALUES (?,?,?,?)";
			addStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		int id = getDatabase().generateId();
		addStmt.setInt(1, id);
		addStmt.setInt(2, collection.getCollectionType().ordinal());
		addStmt.setInt(3, collection.getInterpolationType().ordinal());
		addStmt.setBoolean(4, collection.isCyclic());
		addStmt.executeUpdate();
		collection.setId(id);
		addData(collection);
		collection.setId(id);
	}

	/**
	 * Point rows are keyed by collection.getId(), so the id must already be set. nr is the list
	 * position, which read's ORDER BY nr uses to restore the list order.
	 */
	public void addData(DatabaseCollection collection) throws SQLException {
		if (DatabaseUtil.isClosedOrNull(addDataStmt)) {
			String sql =
					"INSERT INTO tblCollectionData( collection_id, nr, value1, value2 ) VALUES (?,?,?,?)";
			addDataStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		List<Double> x = collection.getXValues();
		List<Double> y = collection.getYValues();
		// Auto-commit is off while the batch runs and is turned back on in finally. Under JDBC,
		// switching it back on commits the open transaction, so a failure rolls it back first.
		getDatabase().getConnection().setAutoCommit(false);
		try {
			for (int n = 0; n < x.size(); n++) {
				addDataStmt.setInt(1, collection.getId());
				addDataStmt.setInt(2, n);
				assignDouble(addDataStmt, 3, -1, x.get(n));
				// A null, short or null-holding y list leaves value2 NULL: with three x values and
				// two y values, the row with nr 2 gets NULL.
				if (y != null && y.size() > n && y.get(n) != null) {
					assignDouble(addDataStmt, 4, -1, y.get(n));
				} else {
					addDataStmt.setNull(4, Types.FLOAT);
				}
				addDataStmt.addBatch();
			}
			addDataStmt.executeBatch();
		} catch (SQLException e) {
			getDatabase().getConnection().rollback();
			throw e;
		} finally {
			getDatabase().getConnection().setAutoCommit(true);
		}

	}

	public void remove(DatabaseCollection collection) throws SQLException {
		if (DatabaseUtil.isClosedOrNull(removeStmt)) {
			String sql = "DELETE FROM tblCollections WHERE collection_id=?";
			removeStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		removeStmt.setInt(1, collection.getId());
		removeStmt.executeUpdate();
		removeData(collection);
	}

	public void removeData(DatabaseCollection collection) throws SQLException {
		if (DatabaseUtil.isClosedOrNull(removeDataStmt)) {
			String sql = "DELETE FROM tblCollectionData WHERE collection_id=?";
			removeDataStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		removeDataStmt.setInt(1, collection.getId());
		removeDataStmt.executeUpdate();
	}

	/**
	 * The collection type is never updated. The points are replaced as a whole by deleting and
	 * reinserting them, in one transaction that addData commits or rolls back.
	 */
	public void update(DatabaseCollection collection) throws SQLException {
		if (DatabaseUtil.isClosedOrNull(updateStmt)) {
			String sql =
					"UPDATE tblCollections SET interpolation_type_id=?, is_cyclic=? WHERE collection_id=?";
			updateStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		updateStmt.setInt(1, collection.getInterpolationType().ordinal());
		updateStmt.setBoolean(2, collection.isCyclic());
		updateStmt.setInt(3, collection.getId());
		// Auto-commit is turned off here. On success it stays off for addData, whose batch then
		// commits this update and delete together with the new points. On failure it is rolled
		// back and restored here, because addData is never reached.
		getDatabase().getConnection().setAutoCommit(false);
		try {
			updateStmt.executeUpdate();
			removeData(collection);
		} catch (SQLException e) {
			getDatabase().getConnection().rollback();
			getDatabase().getConnection().setAutoCommit(true);
			throw e;
		}
		addData(collection);
	}

	@Override
	public synchronized DatabaseCollection read(int id) throws SQLException {
		if (DatabaseUtil.isClosedOrNull(getCollectionByIdStmt)) {
			String sql =
					"SELECT collection_type_id, interpolation_type_id, is_cyclic FROM tblCollections WHERE collection_id=?";
			getCollectionByIdStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		getCollectionByIdStmt.setInt(1, id);
		ResultSet rs = getCollectionByIdStmt.executeQuery();
		DatabaseCollectionType type = null;
		DatabaseInterpolationType interpolationType = null;
		boolean cyclic = false;
		// With no header row, type stays null and the method returns null without reading any
		// points.
		if (rs.next()) {
			int typeId = rs.getInt(1);
			int interpolationTypeId = rs.getInt(2);
			cyclic = rs.getBoolean(3);
			type = DatabaseCollectionType.getType(typeId);
			interpolationType = DatabaseInterpolationType.getType(interpolationTypeId);
		}
		rs.close();
		if (type != null) {
			if (DatabaseUtil.isClosedOrNull(getDataByIdStmt)) {
				String sql =
						"SELECT value1, value2 FROM tblCollectionData WHERE collection_id=? ORDER BY nr";
				getDataByIdStmt = getDatabase().getConnection().prepareStatement(sql);
			}
			getDataByIdStmt.setInt(1, id);
			rs = getDataByIdStmt.executeQuery();
			List<Double> xValues = new ArrayList<>();
			List<Double> yValues = new ArrayList<>();

			// Only MAP collections fill yValues, so other types come back with an empty y list.
			// getDouble gives 0 for SQL NULL, and wasNull turns that back into a null entry, which
			// keeps y aligned with x.
			while (rs.next()) {
				double x = rs.getDouble(1);

				xValues.add(x);
				if (type == DatabaseCollectionType.MAP) {
					Double y = rs.getDouble(2);
					if (!rs.wasNull()) {
						yValues.add(y);
					} else {
						yValues.add(null);
					}
				}
			}
			rs.close();
			DatabaseCollection collection = new DatabaseCollection(id, xValues, yValues, type,
					interpolationType, cyclic, null);
			return collection;
		} else {
			return null;
		}
	}
}
