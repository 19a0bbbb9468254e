package se.belbezo.newdb.domain;

/**
 * A project: every other database object belongs to one. Shown by its name.
 */
public class DatabaseProject extends AbstractDatabaseObject {
	private static final long serialVersionUID = 2308113504729381640L;
	String name;
	String description;

	public DatabaseProject(int id, String name) {
		super(id);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return name;
	}
}
