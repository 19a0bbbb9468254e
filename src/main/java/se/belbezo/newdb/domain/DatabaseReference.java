/*
 * Holds one reference of a project, with its id kept by the superclass. Name and description can
 * be changed after construction, while the project is set only by the constructor.
 */
package se.belbezo.newdb.domain;

/**
 * A literature or source reference of a project, attachable to other objects.
 */
public class DatabaseReference extends AbstractDatabaseObject {
	private static final long serialVersionUID = 5178043924870225361L;
	String name;
	String description;
	DatabaseProject project;

	/**
	 * The project is stored as given and has no getter in this class.
	 */
	public DatabaseReference(int id, DatabaseProject project, String name, String description) {
		super(id);
		this.project = project;
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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
