package se.belbezo.newdb.domain;

/**
 * A category of definitions in one project. Shown by its name.
 */
public class DatabaseCategory extends AbstractDatabaseObject {
	private static final long serialVersionUID = 4860735390912177421L;
	String name;
	String description;
	DatabaseProject project;

	public DatabaseCategory(int id, DatabaseProject project, String name, String description) {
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
