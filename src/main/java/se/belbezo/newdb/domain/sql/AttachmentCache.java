/*
 * Caches attachments kept as rows of tblDocuments. Their metadata is read by id, and the file body
 * is read separately into an output stream. Links from attachments to other database objects live
 * in tblDocument_To_Id, keyed by document id, object id and the type code from getType. Each link
 * change updates that table and then the object's in-memory attachment id list, keeping the two in
 * step. add stores a new file through a stored procedure, using an id from the database's
 * generateId, and caches the result.
 */
package se.belbezo.newdb.domain.sql;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.belbezo.facilialib.util.CacheUtil;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.newdb.domain.AbstractDatabaseObject;
import se.belbezo.newdb.domain.DatabaseAttachment;
import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.util.DatabaseUtil;

public class AttachmentCache extends AbstractDatabaseTableCache<DatabaseAttachment> {
	
	private static final long serialVersionUID = 3919820804178819947L;

   /*
    * ======================== Database statements ==========================
    */
    
    transient PreparedStatement getByIdStmt;
	
	transient CallableStatement addAttachmentStmt;
	
	private PreparedStatement addAttachmentToObjectStmt;
	
	private PreparedStatement removeAttachmentFromObjectStmt;
	
	private PreparedStatement getAttachmentsForObjectStmt;
	
	transient PreparedStatement getFileStmt;

    /*
    * =======================================================================
    */
    
	public AttachmentCache() {		
	}
	
	@Override
	public String getIdColumn() {
		// Used by the inherited SQL builders, such as readIds and getMaxId.
		return "document_id";
	}

	@Override
	public String getTableName() {
		return "tblDocuments";
	}
	
	 @Override
    public synchronized DatabaseAttachment read(int id) throws SQLException
    {
        if (DatabaseUtil.isClosedOrNull(getByIdStmt)) {
            // Only metadata is selected; the file body is fetched on demand by readFile, so
            // loading attachments does not read file contents.
            String sql = "SELECT project_id,file_name, description FROM tblDocuments WHERE document_id=?";
            getByIdStmt = getDatabase().getConnection().prepareStatement(sql);
        }
        getByIdStmt.setInt(1, id);
        ResultSet rs = getByIdStmt.executeQuery();
        rs.next();
        int projectId = rs.getInt(1);
        String fileName = rs.getString(2);
        String description = rs.getString(3);
        rs.close();
        // The project is resolved through the project cache, so attachments share the cached
        // project object.
        DatabaseProject project = getDatabase().getProjectCache().getById(projectId);
        DatabaseAttachment dbAttachment = new DatabaseAttachment(id, project, fileName, description);
        return dbAttachment;
    }
    
    /*
     * Creates a new attachment object and stores it in the database.
     */
    public synchronized DatabaseAttachment add(DatabaseProject project, String fileName, String description, File file) throws SQLException,
             FileNotFoundException {
    	// Created with id -1; the real id is set once the procedure has run.
    	DatabaseAttachment attachment = new DatabaseAttachment(-1, project, fileName, description);
    	// Save in database
    	if (DatabaseUtil.isClosedOrNull(addAttachmentStmt)) {
            String sql = "{call usp_AddDocument(?,?,?,?,?)}";
            addAttachmentStmt = getDatabase().getConnection().prepareCall(sql);
        }
    	
        // The id is generated up front and passed to the procedure as the "id" parameter rather
        // than read back as a generated key.
        int id = getDatabase().generateId();
        addAttachmentStmt.setInt("project_id", project.getId());
        addAttachmentStmt.setString("file_name", fileName);
        addAttachmentStmt.setString("description", description);
        // The driver reads the file stream when execute runs.
        addAttachmentStmt.setBinaryStream("file_body", new FileInputStream(file));
        addAttachmentStmt.setLong("id", id);
        addAttachmentStmt.execute();
    	
        attachment.setId(id);
        // Cached immediately, so a later getById returns this same object without a query.
        putInCache(id, attachment);
        return attachment;
    }

    public synchronized void readFile(DatabaseAttachment attachment, FileOutputStream file) throws SQLException,
             IOException {
    	if (DatabaseUtil.isClosedOrNull(getFileStmt)) {
            String sql = "SELECT file_body FROM tblDocuments WHERE document_id=?";
            getFileStmt = getDatabase().getConnection().prepareStatement(sql);
        }
    	getFileStmt.setInt(1, attachment.getId());
    	ResultSet rs = getFileStmt.executeQuery();
    	if (rs.next()) {
	        byte[] bytes = null;
	        try  {
	        		// Blob positions start at 1. If getBlob or getBytes fails with any exception,
	        		// the column is read as plain bytes instead.
	        		Blob aBlob = rs.getBlob(1);
	        		bytes = aBlob.getBytes(1, (int)aBlob.length());
	        	} catch (Exception ex) {
	        		bytes = rs.getBytes(1);
	        	}
	         // A NULL body, or no row for the id, writes nothing. Closing the buffered stream also
	         // closes the caller's FileOutputStream.
	         if (bytes != null) {
	        	 BufferedOutputStream os = new BufferedOutputStream(file);
	        	 os.write(bytes);
	        	 os.flush();
	        	 os.close();	        	 
	         }
	         
	        }
    	rs.close();
    }
    
    public synchronized void addAttachmentToObject(AbstractDatabaseObject object, DatabaseAttachment attachment, DatabaseUser user) 
    		throws SQLException  {
    	if (DatabaseUtil.isClosedOrNull(addAttachmentToObjectStmt)) {
            // No column list is given, so the values follow the table's column order: document id,
            // object id, type code, user id.
            String sql = "INSERT INTO tblDocument_To_Id VALUES (?,?,?,?)";
            addAttachmentToObjectStmt = getDatabase().getConnection().prepareStatement(sql);
        }
        // For example, a DatabaseProject gives 1 and a DatabaseTag gives 10; classes that getType
        // does not list give -1.
        int type = getType(object);
        addAttachmentToObjectStmt.setInt(1, attachment.getId());
        addAttachmentToObjectStmt.setInt(2, object.getId());
        addAttachmentToObjectStmt.setInt(3, type);
        addAttachmentToObjectStmt.setInt(4, user.getId());
        addAttachmentToObjectStmt.executeUpdate();
        // The in-memory list changes only after the insert succeeds; if executeUpdate throws, the
        // object is left as it was.
        object.addAttachmentId(attachment.getId());
    }
    
    public synchronized void removeAttachmentFromObject(AbstractDatabaseObject object, DatabaseAttachment attachment) 
    		throws SQLException {
    	if (DatabaseUtil.isClosedOrNull(removeAttachmentFromObjectStmt)) {
            String sql = "DELETE FROM tblDocument_To_Id WHERE document_id=? AND id=? AND idtype=?";
            removeAttachmentFromObjectStmt = getDatabase().getConnection().prepareStatement(sql);
        }
        int type = getType(object);
        removeAttachmentFromObjectStmt.setInt(1, attachment.getId());
        removeAttachmentFromObjectStmt.setInt(2, object.getId());
        removeAttachmentFromObjectStmt.setInt(3, type);
        removeAttachmentFromObjectStmt.executeUpdate();
        object.removeAttachmentId(attachment.getId());
    }
    
    public synchronized void setAttachmentForObject(AbstractDatabaseObject object, DatabaseAttachment attachment, DatabaseUser user) 
    		throws SQLException {
    	// Copied because removeAttachmentFromObject calls object.removeAttachmentId while this
    	// loop runs.
    	List<Integer> ids = new ArrayList<>(object.getAttachmentIds());
        for (int i = 0; i < ids.size(); i++) {
        	// Every existing link is deleted before the new one is inserted. With ids [4, 7], both
        	// are removed and only the given attachment stays linked, even if it was one of them.
        	removeAttachmentFromObject(object,getById(ids.get(i)));
        }
        addAttachmentToObject(object, attachment, user);
    }
    
    public synchronized List<Integer> getAttachmentIdsForObject(AbstractDatabaseObject object) throws SQLException {
    	  if (DatabaseUtil.isClosedOrNull(getAttachmentsForObjectStmt)) {
              String sql = "SELECT document_id FROM tblDocument_To_Id WHERE id=? AND idtype=?";
              getAttachmentsForObjectStmt = getDatabase().getConnection().prepareStatement(sql);
          }
        int type = getType(object);
        getAttachmentsForObjectStmt.setInt(1, object.getId());
        getAttachmentsForObjectStmt.setInt(2, type);
        ResultSet rs = 	getAttachmentsForObjectStmt.executeQuery();
        List<Integer> ids = new ArrayList<>();
        while (rs.next()) {
            ids.add(rs.getInt(1));
        }
        rs.close();
    	return ids;
    }
    
    /**
     * The type code comes from the first object, so every object in the list is queried under that
     * one code. The consumer groups document ids under the object id they belong to, using
     * CacheUtil.addToListCache, for each row that DatabaseUtil.batchSelect passes to it.
     */
    public synchronized void readAttachmentIdsForObjects(List<? extends AbstractDatabaseObject> objects) throws SQLException {
        if (objects.size() > 0) {
            int type = getType(objects.get(0));
            String sql = "select document_id, id from tblDocument_To_Id where idtype=" + type + " and id in ";
            final Map<Integer, List<Integer>> docIds = new HashMap<>();
            SQLConsumer<ResultSet> consumer = rs ->    {
                int docId = rs.getInt("document_id");
                int id = rs.getInt("id");
                CacheUtil.addToListCache(id, docId, docIds);
            };
            DatabaseUtil.batchSelect(sql, objects, consumer, getDatabase().getConnection());
            // If no row matched, the objects are left untouched. Otherwise an object with no links
            // receives null from the map: for objects 3 and 5 and the single row (doc 9, id 3),
            // object 3 gets [9] and object 5 gets null.
            if (docIds.size() > 0) {
                for (AbstractDatabaseObject object : objects) {
                    object.setAttachmentIds(docIds.get(object.getId()));
                }
            }
        }
    }
    
	/**
	 * Works as a diff using DatabaseAttachment.equals. With old [A, B] and new [B, C], A is
	 * unlinked, B is kept and C is linked. newAttachments itself is modified: entries already
	 * linked are removed from it, so afterwards it holds only those that were added.
	 */
	public void setAttachmentsForObject(AbstractDatabaseObject object, List<DatabaseAttachment> newAttachments, DatabaseUser currentUser) 
			throws SQLException  {
		List<DatabaseAttachment> oldAttachments = getAttachments(object.getAttachmentIds());
		for (DatabaseAttachment old : oldAttachments) {
			if (newAttachments.contains(old)) {
				newAttachments.remove(old);
			} else {
				removeAttachmentFromObject(object, old);
			}
		}
		for (DatabaseAttachment c : newAttachments) {	
			addAttachmentToObject(object, c, currentUser);
		}	
	}
	
	public List<DatabaseAttachment> getAttachments(List<Integer> attachmentIds) throws SQLException {
		// Returns an immutable empty list when CollectionUtil.isEmpty reports no ids.
		if (CollectionUtil.isEmpty(attachmentIds)) {
			return Collections.emptyList();
		}
		List<DatabaseAttachment> attachments = new ArrayList<DatabaseAttachment>();
		for (Integer i : attachmentIds) {
			// Resolved through getById in the order of attachmentIds, loading any attachment not
			// yet cached.
			attachments.add(getById(i));
		}
		return attachments;
	}

}
