package se.belbezo.newdb.domain;

import se.belbezo.facilialib.domain.common.INamedObject;

/**
 * A tag that marks instances of one project. Tags sort and show by name.
 */
public class DatabaseTag extends AbstractDatabaseObject implements INamedObject<DatabaseTag> {
	private static final long serialVersionUID = 7310468146387934529L;
	String name;
	String description;
	DatabaseProject project;

	public DatabaseTag(int id, DatabaseProject project, String name) {
		this(id, project, name, null);
	}

	public DatabaseTag(int id, DatabaseProject project, String name, String description) {
		super(id);
		this.project = project;
		this.name = name;
		this.description = description;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Orders by name only, so a sorted set holds one tag per name.
	 */
	@Override
	public int compareTo(DatabaseTag o) {
		return name.compareTo(o.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
