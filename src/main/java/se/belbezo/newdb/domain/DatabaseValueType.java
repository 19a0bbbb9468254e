package se.belbezo.newdb.domain;

import java.util.Comparator;

import se.belbezo.math.common.PropertyInfo;

/**
 * A kind of value an entry holds (value, min, max, lookup data, ...) together with the class of
 * its values. The shared constants are the built-in types; reading tblValueTypes gives them their
 * stored ids.
 */
public class DatabaseValueType extends AbstractDatabaseObject implements Comparable<DatabaseValueType> {
	private static final long serialVersionUID = 8201467521730358193L;

	public static final DatabaseValueType TYPE_VALUE = new DatabaseValueType(-1, "Value", Double.class, "Value");
	public static final DatabaseValueType TYPE_MIN_VALUE = new DatabaseValueType(-1, "Min", Double.class,
		"Minimum value");
	public static final DatabaseValueType TYPE_MAX_VALUE = new DatabaseValueType(-1, "Max", Double.class,
		"Maximum value");
	public static final DatabaseValueType TYPE_COLLECTION = new DatabaseValueType(-1, "Values",
		DatabaseCollection.class, "Lookup data");
	public static final DatabaseValueType TYPE_EXPRESSION = new DatabaseValueType(-1, "Expression", String.class,
		"Expression");

	/**
	 * Orders by name, as compareTo does.
	 */
	public static final Comparator<DatabaseValueType> COMPARATOR = Comparator.naturalOrder();

	protected String name;
	protected Class<?> type;
	protected String description;

	public DatabaseValueType(int id, String name, Class<?> type, String description) {
		super(id);
		this.name = name;
		this.type = type;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Class<?> getType() {
		return type;
	}

	public void setType(Class<?> type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Describes this type as a property: key and name are the type's name, the value class is the
	 * type's class.
	 */
	@SuppressWarnings("unchecked")
	public PropertyInfo<?> getMetadata() {
		return new PropertyInfo<Object>(name, name, (Class<Object>) type, description);
	}

	@Override
	public int compareTo(DatabaseValueType o) {
		return name.compareTo(o.name);
	}

	/**
	 * Combines the id hash from the superclass with the name, matching the fields equals compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	/**
	 * Equal only when class, id and name all match, so types not yet stored (which share an id)
	 * stay apart by name.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		DatabaseValueType other = (DatabaseValueType) obj;
		if (name == null)
			return other.name == null;
		return name.equals(other.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
