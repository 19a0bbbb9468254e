/*
 * Loads, caches, creates and edits index lists stored in tblIndexList, with their member indices
 * in tblIndex_To_IndexList. Each list is built from its project, type, parent list and member
 * indices, which come from other caches of the database. Each statement field is prepared the
 * first time it is needed, prepared again if closed, and then reused with new parameters. New
 * lists get an id from the database object, are written through a stored procedure and cached, and
 * then have their membership rows written by a diff against the rows already stored.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.util.DatabaseUtil;

public class IndexListCache extends AbstractDatabaseTableCache<DatabaseIndexList> {
	
	private static final long serialVersionUID = 7457844688585224166L;

	/**
	 * Transient statement fields come back null after deserialization, so the isClosedOrNull
	 * checks prepare them again on next use.
	 */
	transient PreparedStatement getByIdStmt;
	transient PreparedStatement getIndexIdsStmt;
	transient CallableStatement addIndexListStmt;
	transient PreparedStatement removeIndexStmt;
	transient CallableStatement deleteStmt;
	transient PreparedStatement addIndexStmt;
	transient PreparedStatement getByNameStmt;
	transient CallableStatement getByDefinitionStmt;

	@Override
	public String getIdColumn() {
		return "index_list_id";
	}

	@Override
	public String getTableName() {
		return "tblIndexList";
	}

	@Override
	public synchronized DatabaseIndexList read(int id) throws SQLException {	
		
		if(DatabaseUtil.isClosedOrNull(getByIdStmt)) {
			String sql = "SELECT index_list_type_id, parent_index_list_id, name, description, project_id FROM tblIndexList WHERE index_list_id=?";
			getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		
		getByIdStmt.setInt(1, id);
		
		ResultSet rs = getByIdStmt.executeQuery();
		// The id is expected to match one row; columns are then read by position in the order of
		// the SELECT list.
		rs.next();
		
		int typeId = rs.getInt(1);
		int parentId = rs.getInt(2);
		// getInt returns 0 for SQL NULL, so wasNull is what tells a missing parent apart; -1 then
		// marks that there is none.
		if(rs.wasNull()) {
			parentId = -1;
		}
		String name = rs.getString(3);
		String description = rs.getString(4);
		int projectId = rs.getInt(5);
				
		rs.close();
		
		DatabaseProject project = getDatabase().getProjectCache().getById(projectId);
		DatabaseIndexList.IndexListType type = getDatabase().getIndexListType(typeId);
		// Only positive ids load a parent, so -1 gives null; loading the parent through getById
		// reads each ancestor in turn, from the cache where it is already held.
		DatabaseIndexList parent = (parentId > 0) ? getById(parentId) : null;
		List<DatabaseIndex> indices = readIndices(id);
		
		DatabaseIndexList indexList = new DatabaseIndexList(id, name, type, parent, description, project, indices);
		
		return indexList;
	}
	
	/**
	 * Reads indices from the DB.
	 * 
	 * MAY ONLY BE USED INTERNALLY!
	 * 
	 * @param indexListId
	 * @return
	 * @throws SQLException
	 */
	private synchronized List<DatabaseIndex> readIndices(int indexListId) throws SQLException {
		
		if(DatabaseUtil.isClosedOrNull(getIndexIdsStmt)) {
			String sql = "SELECT index_id FROM tblIndex_To_IndexList WHERE index_list_id=?";
			getIndexIdsStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		
		List<DatabaseIndex> indices = new ArrayList<DatabaseIndex>();
		
		getIndexIdsStmt.setInt(1, indexListId);
		ResultSet rs = getIndexIdsStmt.executeQuery();
		while(rs.next()) {
			int id = rs.getInt(1);
			// Each member id is turned into an object through the index cache, not read here.
			indices.add(getDatabase().getIndexCache().getById(id));
		}	
		rs.close();
		
		return indices;
	}


	/**
	 * Gets the index lists for the given ids, skipping ids that are -1.
	 * 
	 * @param indexListId1
	 * @param indexListId2
	 * @return
	 * @throws SQLException
	 */
	public List<DatabaseIndexList> getIndexLists(int indexListId1,int indexListId2) throws SQLException {
		List<DatabaseIndexList> indexLists = new ArrayList<DatabaseIndexList>();
		// -1 means no list, so the result holds zero, one or two lists; for example (5, -1) gives
		// a list with only list 5.
		if(indexListId1!=-1)indexLists.add(getById(indexListId1));
		if(indexListId2!=-1)indexLists.add(getById(indexListId2));
		return indexLists;				
	}

	/**
	 * Adds an index list.
	 * 
	 * @param project
	 * @param name
	 * @param type
	 * @param parent
	 * @param description
	 * @param indices
	 * @return
	 * @throws SQLException
	 */
	public synchronized DatabaseIndexList add(DatabaseProject project, String name, DatabaseIndexList.IndexListType type, DatabaseIndexList parent, String description, List<DatabaseIndex> indices) throws SQLException {
		// The list starts with id -1 and gets its real id only after the stored procedure has run.
		DatabaseIndexList indexList = new DatabaseIndexList(-1, name, type, parent, description, project, indices);
		
		if(DatabaseUtil.isClosedOrNull(addIndexListStmt)) {
			String sql = "{call usp_AddIndexList(?,?,?,?,?,?)}";
			addIndexListStmt = getDatabase().getConnection().prepareCall(sql);
		}
		
		// The type is stored as its enum ordinal, so read must map the same numbers back through
		// getIndexListType, and the order of the enum constants fixes the stored values.
		addIndexListStmt.setInt("index_list_type_id", type.ordinal());
		if(parent != null) {
			addIndexListStmt.setInt("parent_index_list_id", parent.getId());
		} else {
			addIndexListStmt.setNull("parent_index_list_id", Types.BIGINT);
		}
		
		addIndexListStmt.setString("name", name);
		// A null description is stored as an empty string, so a later read returns "" rather than
		// null.
		if(description == null) {
			addIndexListStmt.setString("description", "");
		} else {
			addIndexListStmt.setString("description", description);
		}
		
		addIndexListStmt.setInt("project_id", project.getId());
		
		// The id comes from the database object and is passed into the procedure, not returned by
		// it.
		int id = getDatabase().generateId();
		addIndexListStmt.setLong("id", id);
		addIndexListStmt.execute();
		
		indexList.setId(id);
		
		// Once cached, getById returns this same object without reading the row again.
		putInCache(id, indexList);
		
		// A new list has no stored rows yet, so every given index is inserted.
		setIndices(indexList.getId(), indices);
		
		return indexList;
	}

	/**
	 * Compares stored and wanted members with contains, so equality comes from
	 * DatabaseIndex.equals; for example, stored [a, b] and wanted [b, c] removes a, adds c and
	 * leaves b's row alone. Removals run before additions.
	 */
	private synchronized void setIndices(int indexListId, List<DatabaseIndex> indices) throws SQLException {
		List<DatabaseIndex> previousIndices = readIndices(indexListId);
		
		List<DatabaseIndex> indicesToRemove = new ArrayList<DatabaseIndex>();
		List<DatabaseIndex> indicesToAdd = new ArrayList<DatabaseIndex>();
		
		for(DatabaseIndex prev : previousIndices) {
			if(!indices.contains(prev)) {
				indicesToRemove.add(prev);
			}
		}
		
		for(DatabaseIndex index : indices) {
			if(!previousIndices.contains(index)) {
				indicesToAdd.add(index);
			}
		}
		
		for(DatabaseIndex index : indicesToRemove) {
			remove(indexListId, index);
		}
		for(DatabaseIndex index : indicesToAdd) {
			add(indexListId, index);
		}
	}
	
	/**
	 * Adds an index to the list.
	 * 
	 * Only use this method if you really know what you are doing!
	 * Index lists should be considered as immutable from the outside
	 * once committed.
	 * 
	 * @param indexListId
	 * @param index
	 * @throws SQLException
	 */
	public synchronized void add(int indexListId, DatabaseIndex index) throws SQLException {
		if(DatabaseUtil.isClosedOrNull(addIndexStmt)) {
			String sql = "INSERT INTO tblIndex_To_IndexList( index_id, index_list_id ) VALUES(?,?)";
			addIndexStmt = getDatabase().getConnection().prepareCall(sql);
		}
		
		// Parameter order matches the column list, index id first, then list id. Only the table
		// row changes; a cached DatabaseIndexList keeps its old member list.
		addIndexStmt.setInt(1, index.getId());
		addIndexStmt.setInt(2, indexListId);
		addIndexStmt.executeUpdate();
	}
	
	/**
	 * Removes an index from the list.
	 * 
	 * Only use this method if you really know what you are doing!
	 * Index lists should be considered as immutable from the outside
	 * once committed.
	 * 
	 * @param indexListId
	 * @param index
	 * @throws SQLException
	 */
	public synchronized void remove(int indexListId, DatabaseIndex index) throws SQLException {
		if(DatabaseUtil.isClosedOrNull(removeIndexStmt)) {
			String sql = "DELETE FROM tblIndex_To_IndexList WHERE index_id=? AND index_list_id=?";
			removeIndexStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		
		// As with add, only the table row is deleted; any cached object still lists the index.
		removeIndexStmt.setInt(1, index.getId());
		removeIndexStmt.setInt(2, indexListId);
		removeIndexStmt.executeUpdate();
	}


	public synchronized DatabaseIndexList getByName(DatabaseProject project, String name) throws SQLException {
		DatabaseIndexList list = null;
		
		if(DatabaseUtil.isClosedOrNull(getByNameStmt)) {
			String sql = "SELECT index_list_id FROM tblIndexList WHERE name=? AND project_id=?";
			getByNameStmt = getDatabase().getConnection().prepareStatement(sql);
		}
		
		getByNameStmt.setString(1, name);
		getByNameStmt.setInt(2, project.getId());
		
		ResultSet rs = getByNameStmt.executeQuery();
		// Gives null when no list in the project has that name; if several rows match, only the
		// first is used.
		if(rs.next()) {
			int id = rs.getInt(1);
			list = getById(id);
		}
		rs.close();
		
		return list;
	}
	
	/**
	 * Replaces the indices of the index list with the given indices.
	 * 
	 * @param indexList
	 * @param indices
	 * @throws SQLException
	 */
	public void update(DatabaseIndexList indexList, List<DatabaseIndex> indices) throws SQLException {
		// Table rows change before the object, so if setIndices throws, the in-memory list keeps
		// its old indices.
		setIndices(indexList.getId(), indices);

		indexList.setIndices(indices);
	}
	public synchronized List<DatabaseIndexList> getIndexListsByDefinition(int id) throws SQLException{
		DatabaseIndexList list = null;
		
		if(DatabaseUtil.isClosedOrNull(getByDefinitionStmt)) {
			String sql = "{call usp_SelectIndexLists(?)}";
			getByDefinitionStmt = getDatabase().getConnection().prepareCall(sql);
		}
		
		getByDefinitionStmt.setLong("definition_id", id);
		System.out.println("id "+id);
		ResultSet rs = getByDefinitionStmt.executeQuery();
		// dim_nr is 1-based and must lie in 1 to 3; a row with dim_nr 2 goes to slot 1.
		int dimsSupportedForNow=3;
		DatabaseIndexList[] listsByDim=new DatabaseIndexList[dimsSupportedForNow];
		int dim=0;
		while (rs.next()) {
			
			int indexListid= rs.getInt("index_list_id");
			int dim_nr= rs.getInt("dim_nr");
			list=getById(indexListid);
			listsByDim[dim_nr-1] = list;
			dim++;
		}
		
		// Copies the first dim slots, where dim counts rows; for example, rows with dim_nr 1 and 2
		// give dim 2 and both lists in dimension order. The list from Arrays.asList has a fixed
		// size.
		DatabaseIndexList[] aLists = new DatabaseIndexList[dim];
		System.arraycopy(listsByDim, 0, aLists, 0, dim);
		rs.close();
		return  Arrays.asList(aLists);
	}

	public void delete(DatabaseUser currentUser,DatabaseIndexList indexList) throws SQLException {

		if (DatabaseUtil.isClosedOrNull(deleteStmt)) {
			String sql = "{call usp_DeleteIndexList(?,?)}";
			deleteStmt = getDatabase().getConnection().prepareCall(sql);
		}
		// The procedure gets the acting user's id along with the list id.
		deleteStmt.setLong("index_list_id", indexList.getId());
		deleteStmt.setLong("user_id", currentUser.getId());
		deleteStmt.execute();
		
		// The cache entry is dropped only after the procedure succeeds, so if execute throws, the
		// list stays cached.
		removeFromCache(indexList.getId());

	}
}
