package se.belbezo.newdb.domain;

/**
 * A unit of one project, such as kg or km/h. Shown by its name.
 */
public class DatabaseUnit extends AbstractDatabaseObject {
	private static final long serialVersionUID = -6353286906123525016L;
	String name;
	String description;
	DatabaseProject project;

	public DatabaseUnit(int id, DatabaseProject project, String name) {
		this(id, project, name, null);
	}

	public DatabaseUnit(int id, DatabaseProject project, String name, String description) {
		super(id);
		this.project = project;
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
