/*
 * Named definition with a unit, a project and ordered index lists. Full name, description, author,
 * URL, category and symbol are not fields: they are read and written through the inherited
 * getProperty and setProperty, keyed by the PropertyInfo constants. The main constructor checks
 * the index lists and passes a property map to addProperties, and the deprecated constructors
 * build that map with DatabaseUtil.getProperties. Equality combines the base id check with name
 * and project, while compareTo uses locale collation on the name alone, so it can return 0 for
 * objects that equals treats as different.
 */
package se.belbezo.newdb.domain;

import java.io.Serializable;
import java.text.Collator;
import java.util.List;
import java.util.Map;

import se.belbezo.facilialib.domain.common.INamedObject;
import se.belbezo.facilialib.domain.common.ISymbol;
import se.belbezo.facilialib.domain.common.IUnit;
import se.belbezo.facilialib.domain.valuecontainer.IIndexList;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.math.common.PropertyInfo;
import se.belbezo.newdb.util.DatabaseUtil;

public class DatabaseDefinition extends AbstractDatabaseObject implements Serializable,
	INamedObject<DatabaseDefinition> {

	private static final long serialVersionUID = -460852033731966892L;

	public static final PropertyInfo<String> NAME = new PropertyInfo<String>("Name", Labels.NAME, String.class, "");
	public static final PropertyInfo<IUnit> UNIT = new PropertyInfo<IUnit>("Unit", Labels.UNIT, IUnit.class, "");
	public static final PropertyInfo<String> FULL_NAME = new PropertyInfo<String>("Full name", Labels.FULL_NAME,
		String.class, "");
	public static final PropertyInfo<String> DESCRIPTION = new PropertyInfo<String>("Description", Labels.DESCRIPTION,
		String.class, "");
	public static final PropertyInfo<ISymbol> SYMBOL = new PropertyInfo<ISymbol>("Symbol", Labels.SYMBOL,
		ISymbol.class, "");
	public static final PropertyInfo<DatabaseCategory> CATEGORY = new PropertyInfo<DatabaseCategory>("Category",
		Labels.CATEGORY, DatabaseCategory.class, "");
	public static final PropertyInfo<String> AUTHOR = new PropertyInfo<String>("Author", Labels.AUTHOR, String.class,
		"");
	public static final PropertyInfo<String> URL = new PropertyInfo<String>("URL", Labels.URL, String.class, "");
	public static final PropertyInfo<IIndexList[]> DEPENDENCIES = new PropertyInfo<IIndexList[]>("Dependencies",
		Labels.DEPENDENCIES, IIndexList[].class, "");
	public static final PropertyInfo<IIndexList> INDEX_LIST_1 = new PropertyInfo<IIndexList>("Index list 1",
		Labels.INDEX_LIST_1, IIndexList.class, "");
	public static final PropertyInfo<IIndexList> INDEX_LIST_2 = new PropertyInfo<IIndexList>("Index list 2",
		Labels.INDEX_LIST_2, IIndexList.class, "");

	String name;
	DatabaseUnit unit;
	DatabaseProject project;
	List<DatabaseIndexList> indexLists;

	/**
	 * Leaves id -1, the insert date at now and every field null; indexLists must be set before
	 * addIndexList or getIndexListByName is called.
	 */
	public DatabaseDefinition() {
	}

	public DatabaseDefinition(int id, String name, DatabaseUnit unit, List<DatabaseIndexList> indexLists,
		Map<String, Object> properties, DatabaseProject project) {
		super(id);
		// A null list is allowed, but a null element throws IllegalArgumentException before any
		// field is assigned.
		if (indexLists != null) {
			for (DatabaseIndexList list : indexLists) {
				if (list == null)
					throw new IllegalArgumentException();
			}
		}
		this.name = name;
		this.unit = unit;
		this.indexLists = indexLists;
		this.project = project;
		addProperties(properties);
	}

	@Deprecated
	public DatabaseDefinition(int id, String name, DatabaseUnit unit, List<DatabaseIndexList> indexLists,
		ISymbol symbol, String fullName, String description, DatabaseCategory category, DatabaseProject project) {
		// Passes null for author and URL.
		this(id, name, unit, indexLists, symbol, fullName, description, null, category, null, project);
	}

	@Deprecated
	public DatabaseDefinition(int id, String name, DatabaseUnit unit, List<DatabaseIndexList> indexLists,
		ISymbol symbol, String fullName, String description, String author, DatabaseCategory category, String url,
		DatabaseProject project) {
		this(id, name, unit, indexLists, DatabaseUtil.getProperties(fullName, description, author, category, url, symbol), project);
	}

	@Override
	public String getName() {
		return name;
	}

	public String getDescription() {
		return getProperty(DESCRIPTION);
	}

	public DatabaseUnit getUnit() {
		return unit;
	}

	public List<DatabaseIndexList> getIndexLists() {
		return indexLists;
	}

	public DatabaseIndexList getIndexList(int i) {
		// For a null or empty list, or i at or beyond the size, this returns null instead of
		// throwing.
		if (!CollectionUtil.isEmpty(indexLists) && indexLists.size() > i)
			return indexLists.get(i);

		return null;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUnit(DatabaseUnit unit) {
		this.unit = unit;
	}

	public void setIndexLists(List<DatabaseIndexList> indexLists) {
		this.indexLists = indexLists;
	}

	public String getAuthor() {
		return getProperty(AUTHOR);
	}

	public String getUrl() {
		return getProperty(URL);
	}

	public DatabaseCategory getCategory() {
		return getProperty(CATEGORY);
	}

	public String getFullName() {
		return getProperty(FULL_NAME);
	}

	public void setFullName(String fullName) {
		setProperty(FULL_NAME, fullName);
	}

	public void setAuthor(String author) {
		setProperty(AUTHOR, author);
	}

	public void setURL(String url) {
		setProperty(URL, url);
	}

	public ISymbol getSymbol() {
		return getProperty(SYMBOL);
	}

	public void setSymbol(ISymbol symbol) {
		setProperty(SYMBOL, symbol);
	}

	public void setCategory(DatabaseCategory category) {
		setProperty(CATEGORY, category);
	}

	public void setDescription(String description) {
		setProperty(DESCRIPTION, description);
	}

	public int getDimension() {
		// The dimension is the number of index lists, 0 when none are set.
		return indexLists != null ? indexLists.size() : 0;
	}

	public DatabaseProject getProject() {
		return project;
	}

	@Override
	public String toString() {
		// When StringUtil.isEmpty reports the unit non-empty, it is appended in brackets, e.g.
		// name "Mass" with unit "kg" gives "Mass [kg]".
		return name + ((!StringUtil.isEmpty(unit)) ? " [" + unit + "]" : "");
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starting from the base hash keeps the hash in line with equals, which checks id, name
		// and project.
		int result = super.hashCode();
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((project == null) ? 0 : project.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The base equals already rejects null, another class and a different id before name and
		// project are compared.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		DatabaseDefinition other = (DatabaseDefinition) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		}
		else if (!name.equals(other.name))
			return false;
		if (project == null) {
			if (other.project != null)
				return false;
		}
		else if (!project.equals(other.project))
			return false;
		return true;
	}

	@Override
	public int compareTo(DatabaseDefinition o) {
		// Collator.getInstance() returns a new instance on each call, so the strength is set on a kept reference
		Collator collator = Collator.getInstance();
		// PRIMARY strength ignores case and accent differences, so "Émission" and "emission"
		// compare as 0 under the default locale.
		collator.setStrength(Collator.PRIMARY);
		return collator.compare(getName(), o.getName());
	}

	public DatabaseIndexList getIndexListByName(String depName) {
		// Returns the first index list whose name matches exactly and case-sensitively, or null if
		// none does.
		for (DatabaseIndexList indexList : indexLists) {
			if (indexList.getName().equals(depName))
				return indexList;
		}

		return null;
	}

	public void addIndexList(DatabaseIndexList list) {
		// Appends to the list passed in at construction or through setIndexLists, so the caller's
		// list is changed as well.
		indexLists.add(list);
	}
}
