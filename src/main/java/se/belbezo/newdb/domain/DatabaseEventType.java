/*
 * Holds one kind of history event: an id in the superclass, a name and a description, where only
 * the name has a getter and is shown.
 */
package se.belbezo.newdb.domain;

/**
 * A kind of history event, from tblEventsTypes.
 */
public class DatabaseEventType extends AbstractDatabaseObject {
	private static final long serialVersionUID = -8524916303562950181L;
	String name;
	String description;

	public DatabaseEventType(int id, String name, String description) {
		super(id);
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
