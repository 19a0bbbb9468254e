/*
 * Base domain object holding an integer id, an insertion date, lazily created lists of comment,
 * attachment and reference ids, and a map of property values keyed by property-type name. The
 * collection getters return the stored collection itself when it exists and an immutable empty one
 * when it does not, so callers can always iterate but must use the add methods to insert. Each add
 * method creates its backing collection on first use. Equality and hash code depend only on the
 * runtime class and the id.
 */
package se.belbezo.newdb.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.belbezo.facilialib.domain.common.PropertyObject;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.math.common.PropertyInfo;

/**
 * Superclass containing an ID value "id" and the date when the object was inserted "insertDate", together with the
 * ids of attached comments, references and attachments and the object's property values.
 */
public class AbstractDatabaseObject extends PropertyObject implements Serializable {
	public static final PropertyInfo<String> REFERENCE = new PropertyInfo<String>("Reference", Labels.REFERENCE,
		String.class, Labels.REFERENCE);
	public static final PropertyInfo<String> COMMENT = new PropertyInfo<String>("Comment", Labels.COMMENT, String.class,
		Labels.COMMENT);
	private int id;
	private Date insertDate;
	private List<Integer> commentIds;
	private List<Integer> attachmentIds;
	private List<Integer> referenceIds;
	private Map<String, DatabasePropertyValue> propertyValues;

	public AbstractDatabaseObject() {
		// The default id is -1; since equals compares only class and id, all objects of one class
		// built this way are equal to each other.
		this(-1);
	}

	public AbstractDatabaseObject(int id) {
		this(id, null);
	}

	public AbstractDatabaseObject(int id, Date insertDate) {
		this.id = id;
		// A null date is replaced by the current time, so the insert date is non-null after
		// construction unless setInsertDate(null) is called later.
		if (insertDate == null)
			insertDate = new Date(System.currentTimeMillis());
		this.insertDate = insertDate;
	}

	public int getId() {
		return id;
	}

	public Date getInsertDate() {
		return insertDate;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setInsertDate(Date insertDate) {
		this.insertDate = insertDate;
	}

	public List<Integer> getCommentIds() {
		// When present, the stored list itself is returned, so changes through it change this
		// object; otherwise the empty list throws UnsupportedOperationException on add, so use
		// addCommentId instead.
		return commentIds != null ? commentIds : Collections.<Integer> emptyList();
	}

	public void setCommentIds(List<Integer> commentIds) {
		this.commentIds = commentIds;
	}

	public List<Integer> getReferenceIds() {
		return referenceIds != null ? referenceIds : Collections.<Integer> emptyList();
	}

	public void setReferenceIds(List<Integer> referenceIds) {
		this.referenceIds = referenceIds;
	}

	public Map<String, DatabasePropertyValue> getPropertyValues() {
		return propertyValues != null ? propertyValues : Collections.<String, DatabasePropertyValue> emptyMap();
	}

	public void setPropertyValues(Map<String, DatabasePropertyValue> propertyValues) {
		this.propertyValues = propertyValues;
	}

	public List<Integer> getAttachmentIds() {
		return attachmentIds != null ? attachmentIds : Collections.<Integer> emptyList();
	}

	public void setAttachmentIds(List<Integer> attachmentIds) {
		this.attachmentIds = attachmentIds;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For id 5 this gives 31 + 5 = 36; for id -1, Long.hashCode of -1 is 0, giving 31.
		result = prime * result + Long.valueOf(id).hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing runtime classes means a subclass instance never equals a base or sibling
		// instance, even with the same id.
		if (getClass() != obj.getClass())
			return false;
		AbstractDatabaseObject other = (AbstractDatabaseObject) obj;
		if (id != other.id)
			return false;
		return true;
	}

	public void addCommentId(int commentId) {
		if (commentIds == null)
			commentIds = new ArrayList<Integer>();
		// Duplicates are not checked, so the same id can appear more than once.
		commentIds.add(commentId);
	}

	public void removeCommentId(int commentId) {
		if (commentIds != null)
			commentIds.remove(Integer.valueOf(commentId));
	}

	public void addReferenceId(int referenceId) {
		if (referenceIds == null)
			referenceIds = new ArrayList<Integer>();
		referenceIds.add(referenceId);
	}

	public void removeReferenceId(int referenceId) {
		if (referenceIds != null)
			referenceIds.remove(Integer.valueOf(referenceId));
	}

	public void addAttachmentId(int attachmentId) {
		if (attachmentIds == null)
			attachmentIds = new ArrayList<Integer>();
		attachmentIds.add(attachmentId);
	}

	public void removeAttachmentId(int attachmentId) {
		if (attachmentIds != null)
			attachmentIds.remove(Integer.valueOf(attachmentId));
	}

	public void addPropertyValue(DatabasePropertyValue value) {
		if (propertyValues == null) {
			propertyValues = new HashMap<String, DatabasePropertyValue>();
		}
		// Keyed by the property type's name, so a second value for the same type name replaces the
		// first.
		propertyValues.put(value.getPropertyType().getName(), value);
	}

	public DatabasePropertyValue getPropertyValue(String name) {
		if (propertyValues != null)
			return propertyValues.get(name);
		return null;
	}

	public void removePropertyValue(String name) {
		if (propertyValues != null) {
			propertyValues.remove(name);
		}
	}

	public void removePropertyValues() {
		// Drops the whole map; getPropertyValues then returns the empty map, and the next
		// addPropertyValue creates a new HashMap.
		propertyValues = null;
	}

	public void removePropertyValue(DatabasePropertyValue value) {
		removePropertyValue(value.getPropertyType().getName());
	}

	@SuppressWarnings("unchecked")
	public <T> T getPropertyValueObject(String name) {
		DatabasePropertyValue value = getPropertyValue(name);
		// The cast is unchecked, so a wrong T surfaces as a ClassCastException at the caller's
		// assignment, not here.
		return value != null ? (T) value.getValue() : null;
	}
}
