package se.belbezo.newdb.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of indices (a dependency). A SUBSET list takes its indices from its parent list.
 * Index lists sort and show by name.
 */
public class DatabaseIndexList extends AbstractDatabaseObject implements Comparable<DatabaseIndexList> {
	private static final long serialVersionUID = -3447950233281961738L;

	/**
	 * The ordinal is the id in tblIndexListTypes.
	 */
	public enum IndexListType {
		NONE, SUBSET, MAPPED
	}

	String name;
	IndexListType type;
	DatabaseIndexList parent;
	String description;
	DatabaseProject project;
	List<DatabaseIndex> indices;

	/**
	 * A new, empty list: id -1, no name, type NONE, no parent and no indices.
	 */
	public DatabaseIndexList() {
		this(-1, null, IndexListType.NONE, null, null, null, new ArrayList<DatabaseIndex>());
	}

	/**
	 * The indices list is kept as given, not copied.
	 */
	public DatabaseIndexList(int id, String name, IndexListType type, DatabaseIndexList parent, String description,
		DatabaseProject project, List<DatabaseIndex> indices) {
		super(id);
		this.name = name;
		this.type = type;
		this.parent = parent;
		this.description = description;
		this.project = project;
		this.indices = indices;
	}

	public String getName() {
		return name;
	}

	public IndexListType getType() {
		return type;
	}

	public DatabaseIndexList getParent() {
		return parent;
	}

	public String getDescription() {
		return description;
	}

	public DatabaseProject getProject() {
		return project;
	}

	public List<DatabaseIndex> getIndices() {
		return indices;
	}

	public void setIndices(List<DatabaseIndex> indices) {
		this.indices = indices;
	}

	public void addIndex(DatabaseIndex index) {
		indices.add(index);
	}

	/**
	 * Position of the index in this list, or -1.
	 */
	public int indexOf(DatabaseIndex index) {
		return indices.indexOf(index);
	}

	/**
	 * The first index with exactly this name, or null.
	 */
	public DatabaseIndex getIndexByName(String indexName) {
		for (DatabaseIndex index : indices) {
			if (index.getName().equals(indexName))
				return index;
		}
		return null;
	}

	/**
	 * Orders by name only, so a sorted set holds one list per name.
	 */
	@Override
	public int compareTo(DatabaseIndexList o) {
		return name.compareTo(o.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
