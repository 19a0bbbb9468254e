/*
 * Holds the criteria of an instance search as typed properties and runs the search on the model's
 * instance search list. Each setter stores a value in a PropertyObject under a PropertyInfo key
 * and fires a property change named by that key. searchInstances reads the current values, builds
 * the criteria and hands them to the list model, which holds the results.
 */
package se.belbezo.newdb.gui.view.values;

import com.google.common.base.Preconditions;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Set;

import se.belbezo.facilialib.domain.common.PropertyObject;
import se.belbezo.math.common.PropertyInfo;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseTag;
import se.belbezo.newdb.domain.DatabaseUsabilityType;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.domain.IDatabaseModel;
import se.belbezo.newdb.domain.InstanceSearchCriteria;
import se.belbezo.newdb.domain.InstanceSearchListModel;

public class InstanceSearchModel {
	/**
	 * Keys for the stored criteria. Each getter and setter below goes through one of these, and
	 * its key string is the property name listeners receive.
	 */
	public static final PropertyInfo<String> TEXT = new PropertyInfo<String>(
	        "text", "Text", String.class, null);
	public static final PropertyInfo<Set<DatabaseIndexList>> DEPENDENCIES = new PropertyInfo(
	        "dependencies", "Dependencies", Set.class, null);
	public static final PropertyInfo<Set<DatabaseUsabilityType>> USABILITY_TYPES = new PropertyInfo(
	        "usabilityTypes", "Usability", Set.class, null);
	public static final PropertyInfo<Set<DatabaseTag>> TAGS = new PropertyInfo(
	        "tags", "Tags", Set.class, null);
	public static final PropertyInfo<Set<DatabaseUser>> USERS = new PropertyInfo(
	        "users", "Users", Set.class, null);
	public static final PropertyInfo<Set<DatabaseUser>> REVIEWERS = new PropertyInfo(
	        "reviewers", "Reviewers", Set.class, null);

	public static final PropertyInfo<Boolean> SEARCH_IN_PROGRESS = new PropertyInfo<Boolean>(
	        "searchInProgress", "Searching", Boolean.class, null);

	public static final PropertyInfo<Integer> MAX_HITS = new PropertyInfo<Integer>(
	        "maxHits", "Max hits", 100, null);
	
	public static final PropertyInfo<Boolean> AUTO_SEARCH = new PropertyInfo<Boolean>(
	        "autoSearch", "Auto search", false, null);

	PropertyObject properties;
	private IDatabaseModel databaseModel;
	private InstanceSearchListModel listModel;
	private PropertyChangeSupport changeSupport;

	public InstanceSearchModel(IDatabaseModel model) {
		// Guava's checkNotNull throws NullPointerException with this message for a null model. The
		// result list model is fetched once here and reused for every search.
		Preconditions.checkNotNull(model, "Model is null");
		this.databaseModel = model;
		this.listModel = model.getInstanceSearchResults();

		properties = new PropertyObject();
		changeSupport = new PropertyChangeSupport(this);
	}

	/**
	 * The stored value is cast unchecked, so a value of the wrong type fails at the caller.
	 */
	public <T> T getProperty(PropertyInfo<T> info) {
		return properties.getProperty(info);
	}

	public <T> void setProperty(PropertyInfo<T> info, T value) {
		// The old value is read before storing so listeners get both;
		// java.beans.PropertyChangeSupport sends no event when old and new are equal and non-null.
		T old = properties.getProperty(info);
		properties.setProperty(info, value);
		changeSupport.firePropertyChange(info.getKey(), old, value);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName,
	        PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(
	        PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName,
	        PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Values set directly on the returned store bypass setProperty and fire nothing through this
	 * class's changeSupport.
	 */
	public PropertyObject getProperties() {
		return properties;
	}

	public IDatabaseModel getDatabaseModel() {
		return databaseModel;
	}

	public InstanceSearchListModel getListModel() {
		return listModel;
	}

	public void searchInstances() {
		searchInstances(false);
	}
	
	/**
	 * Does nothing when there is no current project. The search is always non-strict, and force is
	 * passed to the list model unchanged.
	 */
	public void searchInstances(boolean force) {
		if (databaseModel != null && databaseModel.getCurrentProject() != null) {
			InstanceSearchCriteria criteria = new InstanceSearchCriteria()
			        .name(getText()).dependencies(getDependencies())
			        .tags(getTags()).usabilityTypes(getUsabilityTypes())
			        .users(getUsers()).reviewers(getReviewers()).strict(false)
			        .maxHits(getMaxHits());
			listModel.searchInstances(criteria, force);
		}
	}

	public String getText() {
		return getProperty(TEXT);
	}

	public void setText(String text) {
		setProperty(TEXT, text);
	}

	public Set<DatabaseIndexList> getDependencies() {
		return getProperty(DEPENDENCIES);
	}

	public void setDependencies(Set<DatabaseIndexList> dependencies) {
		setProperty(DEPENDENCIES, dependencies);
	}

	public Set<DatabaseTag> getTags() {
		return getProperty(TAGS);
	}

	public void setTags(Set<DatabaseTag> tags) {
		setProperty(TAGS, tags);
	}

	public Set<DatabaseUsabilityType> getUsabilityTypes() {
		return getProperty(USABILITY_TYPES);
	}

	public void setUsabilityTypes(Set<DatabaseUsabilityType> types) {
		setProperty(USABILITY_TYPES, types);
	}

	public Set<DatabaseUser> getUsers() {
		return getProperty(USERS);
	}

	public void setUsers(Set<DatabaseUser> users) {
		setProperty(USERS, users);
	}

	public Set<DatabaseUser> getReviewers() {
		return getProperty(REVIEWERS);
	}

	public void setReviewers(Set<DatabaseUser> reviewers) {
		setProperty(REVIEWERS, reviewers);
	}

	public int getMaxHits() {
		// The stored Integer is unboxed, so a null value here throws NullPointerException.
		return getProperty(MAX_HITS);
	}

	public void setMaxHits(int maxHits) {
		setProperty(MAX_HITS, maxHits);
	}
}
