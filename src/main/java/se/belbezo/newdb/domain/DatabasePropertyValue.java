package se.belbezo.newdb.domain;

/**
 * The value of one property type on an object. The value is an instance of the property type's
 * class (or null).
 */
public class DatabasePropertyValue extends AbstractDatabaseObject {
	private static final long serialVersionUID = -2867093166409458917L;
	DatabasePropertyType propertyType;
	Object value;

	public DatabasePropertyValue(int id, DatabasePropertyType propertyType, Object value) {
		super(id);
		this.propertyType = propertyType;
		this.value = value;
	}

	public DatabasePropertyType getPropertyType() {
		return propertyType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
