/*
 * Adapts a BelbezoDatabase connection into the application's domain model: each change is written
 * to the database first, then mirrored in the base class's in-memory lists, and usually announced
 * with a DatabaseEvent so listeners can refresh. Login connects if needed, loads usability types,
 * value types and distributions through initialize, caches the user, project and role tables, and
 * then selects a current project. Selecting or refreshing a project resolves the user's role and
 * reloads that project's definitions, index lists, tags, units, categories, reviewers, property
 * types and references through updateLists. Progress is reported to an optional IProgressSupport.
 * Most database failures reach callers wrapped in DatabaseException, and one shared instance is
 * handed out by getModel.
 */
package se.belbezo.newdb.domain;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import se.belbezo.facilialib.benchmark.Clock;
import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.domain.common.DomainUtil;
import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.facilialib.domain.valuecontainer.DefaultValueContainer;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.util.IProgressSupport;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.facilialib.resources.Resources;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.newdb.domain.sql.AbstractDatabaseIterator;
import se.belbezo.newdb.domain.sql.ClosableIterator;
import se.belbezo.newdb.domain.sql.BelbezoDatabase;
import se.belbezo.newdb.util.DatabaseUtil;

/**
 * Database model backed by BelbezoDatabase. Besides the project data kept by the base class, it
 * holds every project and user, each user's role per project, and the role list, all filled at
 * login. Database calls are bracketed by searchStarted/searchEnded, with searchEnded in finally so
 * the pair stays balanced on failure.
 */
public class DefaultDatabaseModel extends AbstractDatabaseModel {
	/**
	 * Every project in the database, filled at login whatever the current user can access, and
	 * appended to by addProject. getAllProjects returns this live list, not a copy.
	 */
	private final List<DatabaseProject> allProjects;
	/**
	 * Every user, filled at login. getUsers and getUsers(role) filter it by each user's role in
	 * the current project.
	 */
	private final List<DatabaseUser> allUsers;
	/**
	 * Role matrix keyed by user and then by project, built at login with one database lookup per
	 * pair and kept current by setRole. A missing inner map or a null value means no role is
	 * recorded for that pair.
	 */
	private final Map<DatabaseUser, Map<DatabaseProject,DatabaseRole>> userRoles;
	/**
	 * Role cache values copied at login. getRole(int) reads this list by position.
	 */
	private final List<DatabaseRole> roles;
	
	/**
	 * Obtained once when the instance is built. updateLists and refreshCurrentProject call
	 * BelbezoDatabase.getDatabase() directly instead of reading this field.
	 */
	BelbezoDatabase database = BelbezoDatabase.getDatabase();
	/**
	 * Role of the current user in currentProject, replaced only by setCurrentProject. When the
	 * current project is set to null it holds the guest role.
	 */
	private DatabaseRole currentRole;

	public DefaultDatabaseModel() {
		super();
		allProjects = new ArrayList<DatabaseProject>();
		allUsers = new ArrayList<DatabaseUser>();
		userRoles = new HashMap<DatabaseUser, Map<DatabaseProject, DatabaseRole>>();
		roles = new ArrayList<DatabaseRole>();
	}

	/**
	 * Lazily created shared instance. isLoggedIn reads it without creating it.
	 */
	static DefaultDatabaseModel model;

	/**
	 * Synchronized so that two threads making the first call concurrently still end up with a
	 * single instance.
	 */
	public static synchronized DefaultDatabaseModel getModel() {
		if(model==null) {
			model = new DefaultDatabaseModel();
		}
		return model;
	}

	/**
	 * True only when the shared instance exists, its database is connected and a user is logged
	 * in. Before the first getModel call it returns false and creates nothing.
	 */
	public static boolean isLoggedIn() {
		return model != null && model.database != null && model.database.isConnected() && model.currentUser != null;
	}

	@Override
	public void disconnect() throws DatabaseException {
		// Model state is cleared before the connection is closed, so the lists are already empty
		// when the SQLException is wrapped.
		try {
			clearCurrentProject();
			clear();
			database.disconnect();
		} catch (SQLException e) {
			throw new DatabaseException("Error disconnecting",e );
		}
		// Runs only when disconnect succeeded, because the wrapped exception leaves the method
		// before this line.
		database.store();
	}

	/**
	 * @see se.belbezo.newdb.domain.DatabaseModel#getUsabilityTypesForCurrentUser()
	 */
	@Override
	public List<DatabaseUsabilityType> getUsabilityTypesForCurrentUser() {
		// The role alone picks the visible usability types: an administrator sees all of them, an
		// operator sees five, a reviewer sees only UNDER_REVISION and a guest sees only ACCEPTED.
		// A null role, or one that matches none of these checks, yields an empty list. A new list
		// is built on every call, so callers may modify it.
		DatabaseRole role = getCurrentRole();
		List<DatabaseUsabilityType> types = new ArrayList<DatabaseUsabilityType>();
		if(role != null) {
			if(role.isAdministrator()) {
				types.addAll(getUsabilityTypes()); // Add all
			} else if(role.isOperator()) {
				types.add(getUsabilityType(DatabaseUsabilityType.DRAFT));
				types.add(getUsabilityType(DatabaseUsabilityType.UNDER_REVISION));
				types.add(getUsabilityType(DatabaseUsabilityType.RETURNED_FROM_REVISION));
				types.add(getUsabilityType(DatabaseUsabilityType.REJECTED));
				types.add(getUsabilityType(DatabaseUsabilityType.ACCEPTED));
			} else if(role.isReviewer()) {
				types.add(getUsabilityType(DatabaseUsabilityType.UNDER_REVISION));
			} else if(role.isGuest()) {
				types.add(getUsabilityType(DatabaseUsabilityType.ACCEPTED));
			}
		}
		return types;
	}

	/**
	 * Create a new value type and add it to the list.
	 *
	 * @param name the name
	 * @param clazz the class type
	 * @param description the description
	 * @throws DatabaseException
	 * @return the created value type
	 */
	@Override
	public DatabaseValueType createValueType(String name, Class<?> clazz, String description) throws DatabaseException {
		// searchStarted opens the search bracket before the database call; searchEnded in the
		// finally below closes it on every path.
		searchStarted();
		try {
			// The database insert happens first, so the in-memory list only receives types that
			// were stored. No event is fired here, unlike createTag and createUnit.
			DatabaseValueType type = database.addValueType(name, clazz, description);
			addValueType(type);
			return type;
		} catch(Exception e) {
			// Catching Exception means runtime failures from the database layer are wrapped as
			// well.
			throw new DatabaseException("Error creating value type", e);
		} finally {
			searchEnded();
		}
	}

	/**
	 * Create a new definition and add it to the list.
	 *
	 * @param name The definition name
	 * @param unit The unit
	 * @param dependencies The index lists
	 * @return the created definition
	 * @throws DatabaseException
	 */
	@Override
	public DatabaseDefinition createDefinition(String name, DatabaseUnit unit, List<DatabaseIndexList> dependencies, Map<String, Object> properties) throws DatabaseException {
		searchStarted();
		try {
			// The definition is attributed to the current user and scoped to the current project.
			DatabaseDefinition definition = database.addDefinition(getCurrentUser(), getCurrentProject(), name, unit, dependencies, properties);
			addDefinition(definition);
			return definition;
		} catch(Exception e) {
			throw new DatabaseException("Error creating definition", e);
		} finally {
			searchEnded();
		}
	}

	/**
	 * Update given definition.
	 *
	 * @param name The definition name
	 * @param unit The unit
	 * @param dependencies The index lists
	 * @throws DatabaseException
	 */
	@Override
	public void updateDefinition(DatabaseDefinition definition, String name, DatabaseUnit unit, List<DatabaseIndexList> dependencies,  Map<String, Object> properties) throws DatabaseException {
		searchStarted();
		try {
			database.updateDefinition(definition, getCurrentUser(), name, unit, dependencies, properties);
			// The position is found by id in the model's definition list after the database
			// update. The event carries the same object as both its old and its new value.
			int index = DatabaseUtil.indexOf(getDefinitions(),definition.getId());
			fireDatabaseEvent(DatabaseEvent.TYPE_DEFINITION_UPDATED, index, definition, definition);
		} catch(Exception e) {
			throw new DatabaseException("Error updating definition", e);
		} finally {
			searchEnded();
		}
	}

	/**
	 * Create a new tag and add it to the list.
	 *
	 * @param name the name
	 * @throws DatabaseException
	 * @return the created tag
	 */
	@Override
	public DatabaseTag createTag(String name) throws DatabaseException {
		searchStarted();
		try {
			// Uses the currentProject field directly. The event index is looked up after addTag,
			// so it is the tag's position in getAllTags once inserted.
			DatabaseTag tag = database.addTag(currentProject,name);
			addTag(tag);
			int index = DatabaseUtil.indexOf(getAllTags(),tag.getId());
			fireDatabaseEvent(DatabaseEvent.TYPE_TAG_ADDED, index, null, tag);
			return tag;
		} catch(Exception e) {
			throw new DatabaseException("Error creating tag", e);
		} finally {
			searchEnded();
		}
	}

	/**
	 * Create a new unit and add it to the list.
	 *
	 * @param name the name
	 * @throws DatabaseException
	 * @return the created unit
	 */
	@Override
	public DatabaseUnit createUnit(String name) throws DatabaseException {
		searchStarted();
		try {
			// Same sequence as createTag: database insert, then model list, then an event carrying
			// the unit's position in getUnits.
			DatabaseUnit unit = database.addUnit(currentProject,name);
			addUnit(unit);
			int index = DatabaseUtil.indexOf(getUnits(),unit.getId());
			fireDatabaseEvent(DatabaseEvent.TYPE_UNIT_ADDED, index, null, unit);
			return unit;
		} catch(Exception e) {
			throw new DatabaseException("Error creating unit", e);
		} finally {
			searchEnded();
		}
	}

	/**
	 * Create a new category and add it to the list.
	 *
	 * @param name the name
	 * @throws DatabaseException
	 * @return the created category
	 */
	@Override
	public DatabaseCategory createCategory(String name, String description) throws DatabaseException {
		searchStarted();
		try {
			// Same sequence as createTag, with the index taken from getCategories after the add.
			DatabaseCategory category = database.addCategory(currentProject,name, description);
			addCategory(category);
			int index = DatabaseUtil.indexOf(getCategories(),category.getId());
			fireDatabaseEvent(DatabaseEvent.TYPE_CATEGORY_ADDED, index, null, category);
			return category;
		} catch(Exception e) {
			throw new DatabaseException("Error creating definition", e);
		} finally {
			searchEnded();
		}
	}

	/**
	 * Create a new instance and add it to the list
	 *
	 * @param definition
	 * @param guid
	 * @param list
	 * @return the created instace
	 * @throws DatabaseException
	 */
	@Override
	public DatabaseInstance createInstance(DatabaseDefinition definition, GUID guid, List<DatabaseTag> list, DatabaseUser user) throws DatabaseException {
		searchStarted();
		// Declared outside the try so it can be returned after the finally block has closed the
		// search bracket.
		DatabaseInstance instance = null;
		try {
			// A null user falls back to the logged-in user as the creator.
			instance = database.addInstance(definition,guid,list, user == null ? getCurrentUser() : user);
			// Index -1 because instances are not kept in a model list. Only SQLException is caught
			// below, so other exceptions propagate unwrapped.
			fireDatabaseEvent(DatabaseEvent.TYPE_INSTANCE_ADDED, -1, null, instance);
		} catch(SQLException e) {
			throw new DatabaseException("Error creating instance", e);
		} finally {
			searchEnded();
		}
		return instance;
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#removeInstance(se.belbezo.newdb.domain.DatabaseInstance)
	 */
	@Override
	public void removeInstance(DatabaseInstance instance) throws DatabaseException {
		searchStarted();
		try {
			// The deleting user is passed along to the database layer. The event carries the
			// instance as its old value and null as its new value.
			database.deleteInstance(getCurrentUser(), instance);
			fireDatabaseEvent(DatabaseEvent.TYPE_INSTANCE_DELETED, -1, instance, null);
		} catch(Exception e) {
			throw new DatabaseException("Error removing instance", e);
		} finally {
			searchEnded();
		}
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#removeDefinition(se.belbezo.newdb.domain.DatabaseDefinition)
	 */
	@Override
	public void removeDefinition(DatabaseDefinition definition) throws DatabaseException {
		searchStarted();
		try {
			// The database delete runs first; when it throws, super.removeDefinition is skipped
			// and the in-memory list keeps the definition.
			database.deleteDefinition(getCurrentUser(), definition);
			super.removeDefinition(definition);
		} catch(Exception e) {
			throw new DatabaseException("Error removing definition", e);
		} finally {
			searchEnded();
		}
	}

	/**
	 * Update given instance with new tags
	 * @param instance
	 * @param tags
	 * @throws DatabaseException
	 */
	@Override
	public void updateInstance(DatabaseInstance instance, List<DatabaseTag> tags, DatabaseUser user) throws DatabaseException {
		searchStarted();
		try {
			// The event carries null as its old value and the updated instance as its new value,
			// with index -1.
			database.updateInstance(instance, tags);
			fireDatabaseEvent(DatabaseEvent.TYPE_INSTANCE_UPDATED, -1, null, instance);
		} catch(Exception e) {
			throw new DatabaseException("Error updating instance", e);
		} finally {
			searchEnded();
		}
	}

	/**
	 * Update given entry with new distribution and values
	 * @param entry
	 * @param distribution
	 * @param map
	 * @throws DatabaseException
	 */
	@Override
	public void updateEntry(DatabaseEntry entry, DatabaseDistribution distribution,
			Map<DatabaseValueType, DatabaseValue> map) throws DatabaseException {
		searchStarted();
		try {
			// The entry is both the old and the new value of the event, since it is changed in
			// place by the database layer.
			database.updateEntry(entry, distribution, map);
			fireDatabaseEvent(DatabaseEvent.TYPE_VALUE_UPDATED, -1, entry, entry);
		} catch(Exception e) {
			throw new DatabaseException("Error updating entry", e);
		} finally {
			searchEnded();
		}

	}

	/**
	 * Create a new index
	 * @return
	 * @throws DatabaseException
	 */
	@Override
	public DatabaseIndex createIndex(String name) throws DatabaseException {
		searchStarted();
		try {
			// The new index is only returned: it is not added to any model list and no event is
			// fired.
			return database.createIndex(getCurrentProject(), name);
		} catch(Exception e) {
			throw new DatabaseException("Error creating index", e);
		} finally {
			searchEnded();
		}
	}

	/**
	 * Add an index to an index list
	 * @param list
	 * @param name
	 * @return the index created
	 * @throws DatabaseException
	 */
	@Override
	public DatabaseIndex addIndex(DatabaseIndexList list, String name) throws DatabaseException {
		searchStarted();
		try {
			// Returns the index created inside the given list; no model list is touched and no
			// event is fired.
			return database.addIndex(list, name);
		} catch(Exception e) {
			throw new DatabaseException("Error adding index", e);
		} finally {
			searchEnded();
		}
	}

	/**
	 * Create and add a new index list to the database
	 * @param name
	 * @param type
	 * @param parent
	 * @param description
	 * @param indices
	 * @return the index list created
	 * @throws DatabaseException
	 */
	@Override
	public DatabaseIndexList addIndexList(String name, DatabaseIndexList.IndexListType type, DatabaseIndexList parent, String description, List<DatabaseIndex> indices) throws DatabaseException {
		searchStarted();
		try {
			// The list is stored under the current project, then registered in the model and
			// announced through addIndexListImpl.
			DatabaseIndexList list = database.addIndexList(getCurrentProject(), name, type, parent, description, indices);
			return addIndexListImpl(list);
		} catch(Exception e) {
			throw new DatabaseException("Error adding index list", e);
		} finally {
			searchEnded();
		}
	}


    /**
     * Adds the list to the base model, then fires an event whose index is the last position of
     * getIndexLists after the add; for example, with three lists already held the event index is
     * 3.
     */
    private DatabaseIndexList addIndexListImpl(DatabaseIndexList list) {
        addIndexList(list);
        fireDatabaseEvent(DatabaseEvent.TYPE_INDEX_LIST_ADDED, getIndexLists().size() - 1, null, list);
        return list;
    }

	/**
	 * Update indices for given index list
	 * @param indexList
	 * @param indices
	 * @throws DatabaseException
	 */
	@Override
	public void updateIndexList(DatabaseIndexList indexList, List<DatabaseIndex> indices) throws DatabaseException {
		searchStarted();
		try {
			// Only SQLException is wrapped here; other exceptions propagate as they are.
			database.updateIndexList(indexList, indices);
			int index = DatabaseUtil.indexOf(getIndexLists(),indexList.getId());
			fireDatabaseEvent(DatabaseEvent.TYPE_INDEX_LIST_UPDATED, index, indexList, indexList);
		} catch(SQLException e) {
			throw new DatabaseException("Error updating index list", e);
		} finally {
			searchEnded();
		}
	}

    /* (non-Javadoc)
     * @see se.belbezo.newdb.domain.DatabaseModel#removeIndexList(se.belbezo.newdb.domain.DatabaseIndexList)
     */
	@Override
	public void removeIndexList(DatabaseIndexList indexList) throws DatabaseException {
		searchStarted();
		try {
			// The database delete runs before super.removeIndexList, so a failed delete leaves the
			// model list unchanged.
			database.deleteIndexList(getCurrentUser(), indexList);
			super.removeIndexList(indexList);
		} catch(Exception e) {
			throw new DatabaseException("Error removing index list", e);
		} finally {
			searchEnded();
		}
	}


	/**
	 * Read tags from the database.
	 *
	 * @param currentTags The tags in use for creation
	 * @return an iterator over the tags read
	 * @throws DatabaseException
	 */
	@Override
	public ClosableIterator<DatabaseTag> getTags(Set<DatabaseTag> currentTags) throws DatabaseException {
		searchStarted();
		try {
			// The search bracket closes as soon as the iterator is returned, before the caller
			// reads from it. The caller owns the ClosableIterator and has to close it.
			return database.getTags(currentTags);
		} catch(Exception e) {
			throw new DatabaseException("Error reading tags", e);
		} finally {
			searchEnded();
		}
	}

	/**
	 * Get an entry for given instance and indices
	 * @param instance
	 * @param indices
	 * @return
	 * @throws DatabaseException
	 */
	@Override
	public DatabaseEntry getEntry(DatabaseInstance instance, DatabaseIndex[] indices)
			throws DatabaseException {
		searchStarted();
		try {
			// Looks up the entry of the instance at the given combination of indices.
			return database.getEntryFor(instance,indices);
		} catch(Exception e) {
			throw new DatabaseException("Error reading entry",e);
		} finally {
			searchEnded();
		}
	}

	/**
	 * Return an iterator for all reviews
	 * for given instance.
	 *
	 * @param instance The instance to get reviews for
	 * @return an iterator for all reviews involving given instance
	 * @throws DatabaseException
	 */
	@Override
	public ClosableIterator<DatabaseReview> iterateReviews(DatabaseInstance instance) throws DatabaseException {
		// Not wrapped in searchStarted/searchEnded, so no search notification accompanies reading
		// reviews. The caller closes the returned iterator.
		try {
			return database.searchReviews(instance);
		} catch(Exception e) {
			throw new DatabaseException("Error iterating reviews",e);
		}
	}

	/**
	 * Return an iterator for all entries
	 * from given instance.
	 *
	 * @param instance The instance to get entries for
	 * @return an iterator for all entries
	 * @throws DatabaseException
	 */
	@Override
	public ClosableIterator<List<DatabaseEntry>> iterateEntries(DatabaseInstance instance) throws DatabaseException {
		try {
			// Read through the database's entry cache; each element the iterator yields is a list
			// of entries.
			return database.getEntryCache().iterateEntries(instance);
		} catch(Exception e) {
			throw new DatabaseException("Error iterating entries", e);
		}
	}

	/**
	 * Return an iterator for all instances under
	 * the current project.
	 *
	 * @return an iterator for all instances
	 * @throws DatabaseException
	 */
	@Override
	public ClosableIterator<DatabaseInstance> iterateInstances(InstanceSearchCriteria criterias) throws DatabaseException {
		try {
			// Scoped to the current project and filtered by the given criteria, without a search
			// bracket.
			return database.searchInstances(getCurrentProject(),criterias);
		} catch(Exception e) {
			throw new DatabaseException("Error iterating instances", e);
		}
	}

	/**
	 * Return an iterator for all history items for
	 * the current project.
	 *
	 *
	 * @return an iterator for all history items
	 * @throws DatabaseException
	 */
	@Override
	public ClosableIterator<DatabaseHistory> iterateHistory() throws DatabaseException {
		try {
			// History is read for the current project only; the caller closes the iterator.
			return database.searchHistory(getCurrentProject());
		} catch(Exception e) {
			throw new DatabaseException("Error iterating history", e);
		}
	}

	/**
	 * Login using given credentials
	 *
	 * @param login
	 * @param password
	 * @return true if login was successful. False otherwise
	 * @throws DatabaseException in case of a database error occured
	 */
	@Override
	public boolean login(String login, String password) throws DatabaseException {
		// Passing null keeps whatever progress support was set earlier.
		return login(login,password,null);
	}

	/**
	 * Login using given credentials
	 *
	 * @param login
	 * @param password
	 * @param ps Used for progress tracking when loggin in.
	 * @return true if login was successful. False otherwise
	 * @throws DatabaseException in case of a database error occurred
	 */
	public boolean login(String login, String password,IProgressSupport ps) throws DatabaseException {
		// The previous user is kept so the selection event can report the change from old to new.
		DatabaseUser old = currentUser;
		// A null ps leaves the existing progressSupport in place rather than clearing it.
		if(ps != null) {
			progressSupport = ps;
		}
		// Cleared before anything else, so any failure below leaves no user logged in.
		currentUser = null;
		try {
			searchStarted();
			if(!database.isConnected()) {
				// Connects without initializing; initialize runs further down only once a user has
				// been found.
				connect(false);
			}
			// A null result means the credentials did not match, and the method then returns
			// false.
			currentUser = database.getUser(login,password);
			// The user, project and role caches are emptied whether or not the login succeeds, so
			// a failed login leaves them empty.
			allProjects.clear();
			allUsers.clear();
			userRoles.clear();
			roles.clear();
			if(currentUser != null) {
				// Reloads usability types, value types and distributions before the project and
				// user tables are read.
				initialize();
				Iterator<DatabaseProject> pri = database.getProjectCache().iterate();
				while(pri.hasNext()) {
					DatabaseProject project = pri.next();
					allProjects.add(project);
				}
				Iterator<DatabaseUser> usi = database.getUserCache().iterate();
				while(usi.hasNext()) {
					DatabaseUser user = usi.next();
					allUsers.add(user);
				}
				// Roles are appended in the order the role cache returns them; getRole(int) relies
				// on that order.
				roles.addAll(database.getRoleCache().getValues());
				// Fills the role matrix with one database lookup per user and project; for
				// example, 10 users and 5 projects cost 50 getRole calls.
				for(DatabaseUser user : allUsers) {
					userRoles.put(user, new HashMap<DatabaseProject, DatabaseRole>());
					for(DatabaseProject project : allProjects) {
						DatabaseRole role = database.getRole(user, project);
						userRoles.get(user).put(project, role);
					}
				}
				if(currentUser != null) {
					// Projects is then refilled, under its own lock, with only the projects the
					// current user can access, which can be fewer than allProjects.
					projects.clear();
					synchronized (projects) {
						pri = database.getProjectCache().iterate(currentUser);
						while(pri.hasNext()) {
							DatabaseProject project = pri.next();
							projects.add(project);
						}
						DatabaseProject project = null;
						if(projects.size() > 0) {
							// The preference holds the name of the last selected project, written
							// by setCurrentProject. If no accessible project matches it, the first
							// accessible project is used.
							String lastProject = Resources.getStringPreference("db.project","");
							if(!StringUtil.isEmpty(lastProject)) {
								project = DomainUtil.getByName(lastProject,projects);
							}
							if(project == null) {
								project = projects.get(0);
							}
						}
						// With no accessible projects, setCurrentProject is not called and the
						// previous current project stays as it was.
						if(project != null) {
							setCurrentProject(project);
						}
					}
				}
			}
		} catch (Exception e) {
			// Clearing the user again makes isLoggedIn false after a failure. The throw also skips
			// the selection event below.
			currentUser = null;
			throw new DatabaseException("Error logging in", e);
		} finally {
			searchEnded();
		}
		// Fired after the search bracket has closed, also when the login was rejected, in which
		// case the new value is null.
		fireDatabaseEvent(DatabaseEvent.TYPE_USER_SELECTED, 0, old,currentUser);
		return currentUser != null;
	}

	/**
	 * Set the current project
	 *
	 * @param currentProject the currentProject to set
	 */
	@Override
	public void setCurrentProject(DatabaseProject currentProject) throws DatabaseException {
		// Shares the lock on projects with login and refreshCurrentProject. The comparison is by
		// identity, so selecting the current project again does nothing and fires no event.
		synchronized (projects) {
			if(this.currentProject != currentProject) {
				DatabaseProject oldProject = this.currentProject;
				DatabaseRole newRole = null;

				// A real project resolves the user's role in it; null selects the guest role from
				// the role cache.
				if (currentProject != null) {
					searchStarted();
					try {
						newRole = database.getRole(currentUser, currentProject);
					} catch (SQLException e) {
						// The fields below are not yet assigned at this point, so a failed role
						// lookup leaves the current project and role unchanged.
						throw new DatabaseException(e,"Could not find a role for %s in project %s", currentUser, currentProject);
					} finally {
						searchEnded();
					}
				} else {
					try {
						newRole = database.getRoleCache().getById(DatabaseRole.ROLE_GUEST);
					} catch (SQLException e) {
						throw new DatabaseException(e,"Could not find guest role");
					}
				}

				// Project and role are assigned together, only after the role has been resolved.
				this.currentProject = currentProject;
				if (currentProject!=null) {
					// Only non-null projects are remembered, so clearing the selection keeps the
					// last saved name for the next login.
					Resources.putStringPreference("db.project", currentProject.getName());
				}
				this.currentRole = newRole;

				// Reloads every project-scoped list before listeners hear about the change.
				updateLists();

				// -1 when the selection was cleared or the project is not among the user's
				// accessible projects.
				int index = currentProject == null ? -1 : projects.indexOf(currentProject);
				fireDatabaseEvent(DatabaseEvent.TYPE_PROJECT_SELECTED, index, oldProject, currentProject);
			}
		}
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#refreshCurrentProject()
	 */
	@Override
	public void refreshCurrentProject() throws DatabaseException {
		// Does nothing without a current project. Otherwise it clears the database caches, reloads
		// the lists and fires PROJECT_SELECTED with the same project as old and new value.
		synchronized (projects) {
			if (currentProject != null) {
				BelbezoDatabase.getDatabase().clearCaches();
				updateLists();
				int index = currentProject == null ? -1 : projects.indexOf(currentProject);
				fireDatabaseEvent(DatabaseEvent.TYPE_PROJECT_SELECTED, index, currentProject, currentProject);
			}
		}

	}

	/**
	 * Reload all lists of the current project from the database.
	 */
	private void updateLists() throws DatabaseException {
		// Project lists are emptied even when there is no current project, which leaves them
		// empty.
		clearCurrentProject();
		if(currentProject != null) {
			int id = currentProject.getId();
			searchStarted();
			// The earlier silent flag is saved and restored in finally, so a caller that was
			// already silent stays silent after this method, even when loading fails.
			boolean wasSilent = isSilent();
			try {
				setSilent(true);
				// Each count below is read from its cache before loading starts, to size the
				// progress bar.
				int noDefinitions = BelbezoDatabase.getDatabase().getDefinitionCache().readCount(id);
				int noIndexLists = BelbezoDatabase.getDatabase().getIndexListCache().readCount(id);
				int noTags = BelbezoDatabase.getDatabase().getTagCache().readCount(id);
				int noUnits = BelbezoDatabase.getDatabase().getUnitCache().readCount(id);
				int noCategories = BelbezoDatabase.getDatabase().getCategoryCache().readCount(id);
				// Reviewers count as a single progress step however many there are.
				int noReviewers = 1;
				int noPropertyTypes = BelbezoDatabase.getDatabase().getPropertyTypeCache().readCount(id);
				int noReferences = BelbezoDatabase.getDatabase().getReferenceCache().readCount(id);
				// For example, 20 definitions, 3 index lists, 5 tags, 2 units, 4 categories, 1
				// reviewer step, 6 property types and 2 references give n = 43.
				int n = noDefinitions + noIndexLists + noTags + noUnits + noReviewers + noPropertyTypes + noCategories + noReferences;
				int i = 0;
				notifyStarted();
				AbstractDatabaseIterator<DatabaseDefinition> iDef = BelbezoDatabase.getDatabase().searchDefinitionsForProject(id);
				try {
					while(iDef.hasNext()) {
						DatabaseDefinition def = iDef.next();
						addDefinition(def);
						// Definitions advance the progress one at a time; with 20 of them the last
						// report is 19 and i ends at 20.
						notifyProgress(i++,n,String.format(BelbezoLibMessages.getString("DefaultDatabaseModel.ReadingDefinitionsProgressMessage"),def.getName()));
					}
				} finally {
					// Closed in finally so the database iterator is released even when adding a
					// definition throws.
					iDef.close();
				}

				// Every later group jumps by its whole count before it is read. Continuing the
				// example, i becomes 23, 28, 30, 34, 35, 41 and finally 43, which equals n.
				notifyProgress((i+=noIndexLists),n,BelbezoLibMessages.getString("DefaultDatabaseModel.ReadingIndicesProgressMessage"));
				for(DatabaseIndexList indexList : BelbezoDatabase.getDatabase().getIndexListsForProject(id)) {
					addIndexList(indexList);
				}
				notifyProgress(i+=noTags,n,BelbezoLibMessages.getString("DefaultDatabaseModel.ReadingTagsProgressMessage"));
				for(DatabaseTag tag : BelbezoDatabase.getDatabase().getTagsForProject(id)) {
					addTag(tag);
				}
				notifyProgress((i+=noUnits),n,BelbezoLibMessages.getString("DefaultDatabaseModel.ReadingUnitsProgressMessage"));
				for(DatabaseUnit unit : BelbezoDatabase.getDatabase().getUnitsForProject(id)) {
					addUnit(unit);
				}
				notifyProgress((i+=noCategories),n,BelbezoLibMessages.getString("DefaultDatabaseModel.ReadingCategoriesProgressMessage"));
				for(DatabaseCategory cat: BelbezoDatabase.getDatabase().getCategoriesForProject(id)) {
					addCategory(cat);
				}
				// The pre-increment counts the reviewer group as the single step reserved in
				// noReviewers.
				notifyProgress(++i,n,BelbezoLibMessages.getString("DefaultDatabaseModel.ReadingReviewersProgressMessage"));
				for(DatabaseUser user: BelbezoDatabase.getDatabase().getReviewersForProject(id)) {
					addReviewerForCurrentProject(user);
				}
				notifyProgress((i+=noPropertyTypes),n,BelbezoLibMessages.getString("DefaultDatabaseModel.ReadingPropertyTypesProgressMessage"));
				for(DatabasePropertyType type: BelbezoDatabase.getDatabase().getPropertyTypesForProject(id)) {
					addPropertyType(type);
				}
				notifyProgress((i+=noReferences),n,"Reading references");
				for(DatabaseReference ref: BelbezoDatabase.getDatabase().getReferences(id)) {
					addReference(ref);
				}
				// Reached only on success; after a failure no finished notification is sent.
				notifyFinished();
			} catch (Exception e) {
				// Any failure while loading is wrapped, and the finally block still closes the
				// search bracket and restores the silent flag.
				throw new DatabaseException("Failed to initialize project", e);
			} finally {
				searchEnded();
				setSilent(wasSilent);
			}
		}
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#connect()
	 */
	@Override
	public void connect() throws SQLException {
		// The public variant always initializes; login uses connect(false) and initializes itself
		// after finding a user.
		connect(true);
	}

	/**
	 * Connect to the database. You will also have to login before the database can be read/written
	 *
	 * @param initialize true if the database should be initialized
	 */
	public void connect(boolean initialize) throws SQLException {
		searchStarted();
		try {
			// A step of 0 out of 10 is shown while the connection is being made.
			notifyProgress(0,10,Labels.dottify(Labels.CONNECTING));
			database.connect();
			if(initialize) {
				initialize();
			}
		} finally {
			searchEnded();
		}
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#initialize()
	 */
	@Override
	public void initialize() throws SQLException {
		// The model is cleared first, so the types below are reloaded instead of appended to what
		// was held before.
		clear();
		Clock clock = new Clock();
		clock.start();
		int noDistributions = database.getDistributionCache().getCount();
		int noValueTypes = database.getValueTypeCache().getCount();
		int noUsabilityTypes = database.getUsabilityTypeCache().getCount();

		int progress = 0;
		// The counts fix the total up front, and progress rises by one per item across the three
		// groups; for example, 4 usability types, 10 value types and 3 distributions give a total
		// of 17.
		int total = noValueTypes + noDistributions + noUsabilityTypes;
		Iterator<DatabaseUsabilityType> uti = database.getUsabilityTypeCache().iterate();
		while(uti.hasNext()) {
			DatabaseUsabilityType usabilityType = uti.next();
			addUsabilityType(usabilityType);
			notifyProgress(progress++,total,String.format(BelbezoLibMessages.getString("DefaultDatabaseModel.ReadingUsabilityTypesProgressMessage"),usabilityType));
		}
		Iterator<DatabaseValueType> vti = database.getValueTypeCache().iterate();
		while(vti.hasNext()) {
			DatabaseValueType valueType = vti.next();
			addValueType(valueType);
			notifyProgress(progress++,total,String.format(BelbezoLibMessages.getString("DefaultDatabaseModel.ReadingValueTypesProgressMessage"),valueType));
		}
		Iterator<DatabaseDistribution> dsi = database.getDistributionCache().iterate();
		while(dsi.hasNext()) {
			DatabaseDistribution dist = dsi.next();
			addDistribution(dist);
			notifyProgress(progress++,total,String.format(BelbezoLibMessages.getString("DefaultDatabaseModel.ReadingDistributionsProgressMessage"),dist));
		}
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#getValueTypes(se.belbezo.newdb.domain.DatabaseInstance)
	 */
	@Override
	public List<DatabaseValueType> getValueTypes(DatabaseInstance instance) throws DatabaseException {
		try {
			// Read without a search bracket; any failure is wrapped with the instance in the
			// message.
			return database.getValueTypes(instance);
		} catch (Exception e) {
			throw new DatabaseException(e,"Failed to get value types for %s",instance);
		}
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#createEntryFor(se.belbezo.newdb.domain.DatabaseInstance, se.belbezo.newdb.domain.DatabaseIndex[])
	 */
	@Override
	public DatabaseEntry createEntryFor(DatabaseInstance instance, DatabaseIndex[] indices) throws DatabaseException {
		searchStarted();
		DatabaseEntry entry = null;
		try {
			// Declared outside the try so it can be returned after the search bracket has closed.
			entry = database.createEntryFor(instance, indices);
		} catch (Exception e) {
			throw new DatabaseException(e,"Failed to create entry for %s and %s",instance,Arrays.toString(indices));
		} finally {
			searchEnded();
		}
		return entry;
	}


	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#createEntriesFor(se.belbezo.newdb.domain.DatabaseInstance)
	 */
	@Override
	public Map<DefaultValueContainer.IndexKey, DatabaseEntry> createEntriesFor(DatabaseInstance instance) throws DatabaseException {
		searchStarted();
		try {
			// Creates all entries of the instance at once, keyed by their index combination.
			return database.createEntriesFor(instance);
		} catch (Exception e) {
			throw new DatabaseException(e,"Failed to create entries for %s",instance);
		} finally {
			searchEnded();
		}
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#getInstance(int)
	 */
	@Override
	public DatabaseInstance getInstance(int id) throws DatabaseException {
		searchStarted();
		try {
			// Served by the instance cache; only SQLException is wrapped.
			return database.getInstanceCache().getById(id);
		} catch (SQLException e) {
			throw new DatabaseException(e,"Failed to get instance %d",id);
		} finally {
			searchEnded();
		}
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#getInstance(se.belbezo.facilialib.domain.common.GUID)
	 */
	@Override
	public DatabaseInstance getInstance(GUID guid) throws DatabaseException {
		searchStarted();
		try {
			// Looks the instance up by its GUID in the instance cache.
			return database.getInstanceCache().getByGuid(guid);
		} catch (SQLException e) {
			throw new DatabaseException(e,"Failed to get instance for %s",guid);
		} finally {
			searchEnded();
		}
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#getInstances(se.belbezo.newdb.domain.DatabaseDefinition)
	 */
	@Override
	public List<DatabaseInstance> getInstances(DatabaseDefinition dbDef) throws DatabaseException {
		searchStarted();
		try {
			// Returns the instances of the definition as read by the instance cache.
			return database.getInstanceCache().getByDefinition(dbDef);
		} catch (SQLException e) {
			throw new DatabaseException(e,"Failed to get instances for %s",dbDef);
		} finally {
			searchEnded();
		}
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#getInstances(se.belbezo.newdb.domain.DatabaseDefinition, java.util.List, boolean)
	 */
	@Override
	public List<DatabaseInstance> getInstances(DatabaseDefinition dbDef, List<String> tags, boolean strict) throws DatabaseException {
		searchStarted();
		try {
			// The strict flag is handed to the cache unchanged; the error message adds "(strict)"
			// only when it is set.
			return database.getInstanceCache().getByTags(dbDef,tags,strict);
		} catch (SQLException e) {
			throw new DatabaseException(e,"Failed to read instances for %s with tags %s %s", dbDef, tags, strict ? "(strict)" : "");
		} finally {
			searchEnded();
		}
	}

	/**
	 * Makes one getCurrentReview call per instance, each with its own search bracket. The result
	 * array runs parallel to the input, so reviews[i] belongs to instances[i]; an empty input
	 * gives an empty array.
	 */
	public DatabaseReview[] getCurrentReviews(DatabaseInstance[] instances) throws DatabaseException {
		DatabaseReview[] reviews = new DatabaseReview[instances.length];
		for(int i=0;i<instances.length;i++) {
			reviews[i] = getCurrentReview(instances[i]);
		}
		return reviews;
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#getCurrentReview(se.belbezo.newdb.domain.DatabaseInstance)
	 */
	@Override
	public DatabaseReview getCurrentReview(DatabaseInstance instance) throws DatabaseException {
		searchStarted();
		try {
			return database.getCurrentReview(instance);
		} catch (SQLException e) {
			throw new DatabaseException(e,"Failed to get current review for %s",instance);
		} finally {
			searchEnded();
		}
	}

	public void sendToRevision(DatabaseInstance[] instances, DatabaseUser reviewer) throws DatabaseException {
		searchStarted();
		try {
			// The current user sends the instances to the reviewer. Instance updates are announced
			// first, then one REVIEW_ADDED per review returned.
			List<DatabaseReview> reviews = database.sendToRevision(instances, getCurrentUser(), reviewer);
			for(DatabaseInstance instance : instances) {
				fireDatabaseEvent(DatabaseEvent.TYPE_INSTANCE_UPDATED, -1, instance, instance);
			}
			for(DatabaseReview review : reviews) {
				fireDatabaseEvent(DatabaseEvent.TYPE_REVIEW_ADDED, -1, null, review);
			}
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to send instances %s to reviewer %s", Arrays.toString(instances), reviewer);
		} finally {
			searchEnded();
		}
	}

	public void giveExpertOpinion(DatabaseReview[] reviews, Boolean accepted) throws DatabaseException {
		searchStarted();
		try {
			// The verdict is handed to the database layer as it is, including a null value.
			database.giveExpertOpinion(reviews, accepted);
			for(DatabaseReview review : reviews) {
				fireDatabaseEvent(DatabaseEvent.TYPE_REVIEW_UPDATED, -1, null, review);
			}
		} catch (Exception e) {
			// Only Boolean.TRUE prints "(accepted)" in the message; FALSE and null both print
			// "(rejected)".
			throw new DatabaseException(e, "Failed to give expert opinion for reviews %s %s", Arrays.toString(reviews), Boolean.TRUE.equals(accepted)?"(accepted)":"(rejected)");
		} finally {
			searchEnded();
		}
	}

	public void returnFromRevision(DatabaseReview[] reviews) throws DatabaseException {
		searchStarted();
		try {
			// Each returned review produces two events: its own update and an update of the
			// instance it belongs to.
			database.returnFromRevision(reviews, getCurrentUser());
			for(DatabaseReview review : reviews) {
				fireDatabaseEvent(DatabaseEvent.TYPE_REVIEW_UPDATED, -1, null, review);
				fireDatabaseEvent(DatabaseEvent.TYPE_INSTANCE_UPDATED, -1, null, review.getInstance());
			}
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to return reviews %s from revision", Arrays.toString(reviews));
		} finally {
			searchEnded();
		}
	}

	public void accept(DatabaseInstance[] instances) throws DatabaseException {
		searchStarted();
		try {
			// The state change is recorded against the current user, then every instance is
			// announced with null as its old value.
			database.accept(instances, getCurrentUser());
			for(DatabaseInstance instance : instances) {
				fireDatabaseEvent(DatabaseEvent.TYPE_INSTANCE_UPDATED, -1, null, instance);
			}
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to accept instances %s", Arrays.toString(instances));
		} finally {
			searchEnded();
		}
	}

	public void reject(DatabaseInstance[] instances) throws DatabaseException {
		searchStarted();
		try {
			// Same pattern as accept, with the database reject call.
			database.reject(instances, getCurrentUser());
			for(DatabaseInstance instance : instances) {
				fireDatabaseEvent(DatabaseEvent.TYPE_INSTANCE_UPDATED, -1, null, instance);
			}
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to reject instances %s", Arrays.toString(instances));
		} finally {
			searchEnded();
		}
	}

	public void draft(DatabaseInstance[] instances) throws DatabaseException {
		searchStarted();
		try {
			// Same pattern as accept, with the database draft call.
			database.draft(instances, getCurrentUser());
			for(DatabaseInstance instance : instances) {
				fireDatabaseEvent(DatabaseEvent.TYPE_INSTANCE_UPDATED, -1, null, instance);
			}
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to draft instances %s", Arrays.toString(instances));
		} finally {
			searchEnded();
		}
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#getComments(java.util.List)
	 */
	@Override
	public List<DatabaseComment> getComments(List<Integer> commentIds) throws DatabaseException {
		searchStarted();
		try {
			// An empty id list returns an immutable empty list without a database call, still
			// inside the search bracket.
			if(CollectionUtil.isEmpty(commentIds)) {
				return Collections.emptyList();
			}
			return database.getComments(commentIds);
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to get comments %s", commentIds);
		} finally {
			searchEnded();
		}
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#getComments()
	 */
	@Override
	public List<DatabaseComment> getComments() throws DatabaseException {
		searchStarted();
		try {
			// Returns every comment of the current project, not only those of one object.
			return database.getComments(getCurrentProject());
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to get comments");
		} finally {
			searchEnded();
		}
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#addComment(se.belbezo.newdb.domain.AbstractDatabaseObject, java.lang.String)
	 */
	@Override
	public DatabaseComment addComment(AbstractDatabaseObject object, String text) throws DatabaseException {
		searchStarted();
		try {
			// The comment is tied to the current project, the object and the current user. No
			// event is fired.
			return database.addComment(getCurrentProject(), object, text, getCurrentUser());
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to add comment %s to %s", text, object);
		} finally {
			searchEnded();
		}
	}

	/**
	 * @param comment
	 * @param text
	 * @throws DatabaseException
	 */
	@Override
	public void updateComment(DatabaseComment comment, String text) throws DatabaseException {
		searchStarted();
		try {
			// The edit is recorded against the current user.
			database.updateComment(comment,text, getCurrentUser());
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to update comment %s to %s", comment, text);
		} finally {
			searchEnded();
		}
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#removeComment(se.belbezo.newdb.domain.AbstractDatabaseObject, se.belbezo.newdb.domain.DatabaseComment)
	 */
	@Override
	public void removeComment(AbstractDatabaseObject object,
			DatabaseComment comment) throws DatabaseException {
		searchStarted();
		try {
			// The removal is recorded against the current user.
			database.removeComment(object, comment, getCurrentUser());
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to remove comment %s on %s", comment, object);
		} finally {
			searchEnded();
		}

	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#getReferences(java.util.List)
	 */
	@Override
	public List<DatabaseReference> getReferences(List<Integer> referenceIds)
	throws DatabaseException {
		searchStarted();
		try {
			// Same empty-list shortcut as getComments(List), so an empty id list costs no database
			// call.
			if(CollectionUtil.isEmpty(referenceIds)) {
				return Collections.emptyList();
			}
			return database.getReferences(referenceIds);
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to get references %s", referenceIds);
		} finally {
			searchEnded();
		}
	}

	/**
	 * A null description throws NullPointerException at length().
	 */
	public DatabaseReference createReference(String description) throws DatabaseException {
		String name = description;
		// Descriptions of 40 or more characters are cut to their first 40 characters plus "...".
		// For example, a 55-character description gives a 43-character name, and one of exactly 40
		// characters also gains the suffix.
		if(name.length()>=40) {
			name = name.substring(0,40)+"...";
		}
		return createReference(name,description);
	}


	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#createReference(java.lang.String, java.lang.String)
	 */
	@Override
	public DatabaseReference createReference(String name, String description) throws DatabaseException {
		searchStarted();
		try {
			// The reference is created in the current project and added to the model's reference
			// list, without an event.
			DatabaseReference ref = database.createReference(getCurrentProject(), name, description);
			addReference(ref);
			return ref;
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to get create reference %s with description %s", name, description);
		} finally {
			searchEnded();
		}
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#deleteReference(se.belbezo.newdb.domain.DatabaseReference)
	 */
	@Override
	public void deleteReference(DatabaseReference ref) throws DatabaseException {
		searchStarted();
		try {
			// The database delete runs first, so removeReference is skipped when it throws.
			database.deleteReference(ref);
			removeReference(ref);
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to delete reference %s", ref);
		} finally {
			searchEnded();
		}
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#setReferences(se.belbezo.newdb.domain.AbstractDatabaseObject, java.util.List)
	 */
	@Override
	public void setReferences(AbstractDatabaseObject object,
			List<DatabaseReference> references) throws DatabaseException {
		searchStarted();
		try {
			database.setReferences(object, references, getCurrentUser());
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to set references %s for %s", references, object);
		} finally {
			searchEnded();
		}
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#updateReference(se.belbezo.newdb.domain.DatabaseReference, java.lang.String, java.lang.String)
	 */
	@Override
	public void updateReference(DatabaseReference ref, String name, String description) throws DatabaseException {
		searchStarted();
		try {
			// The name key is removed before the database call and put back under the new name
			// only after the call succeeds.
			referencesByName.remove(ref.getName());
			database.updateReference(ref,name,description);
			referencesByName.put(name, ref);
			// Found by id in getReferences, and fired with the same object as old and new value.
			int index = DatabaseUtil.indexOf(getReferences(),ref.getId());
			fireDatabaseEvent(DatabaseEvent.TYPE_REFERENCE_UPDATED, index, ref, ref);
		} catch(Exception e) {
			throw new DatabaseException(e,"Failed to update reference %s to %s and %s", ref, name, description);
		} finally {
			searchEnded();
		}
	}

	public void addReference(AbstractDatabaseObject object,
			DatabaseReference ref) throws DatabaseException {
		// Reads the object's current references, appends ref and writes the whole list back.
		// getReferences and setReferences each open their own search bracket.
		List<DatabaseReference> refs = new ArrayList<DatabaseReference>();
		if(!CollectionUtil.isEmpty(object.getReferenceIds())) {
			refs.addAll(getReferences(object.getReferenceIds()));
		}
		refs.add(ref);
		setReferences(object, refs);
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#createPropertyType(java.lang.String, java.lang.Class, java.lang.String)
	 */
	@Override
	public DatabasePropertyType createPropertyType(String name, Class<?> clazz, String description) throws DatabaseException {
		searchStarted();
		try {
			// The class is passed to the database before the name, in a different order from this
			// method's parameters.
			DatabasePropertyType type = database.addPropertyType(getCurrentProject(),clazz, name, description);
			addPropertyType(type);
			return type;
		} catch (Exception e) {
			// clazz.getSimpleName() is evaluated while building the message, so clazz must not be
			// null there.
			throw new DatabaseException(e, "Failed to create property type %s, %s, %s", name, clazz.getSimpleName(), description);
		} finally {
			searchEnded();
		}
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#createPropertyValue(se.belbezo.newdb.domain.DatabasePropertyType, java.lang.Object)
	 */
	@Override
	public DatabasePropertyValue createPropertyValue(DatabasePropertyType type, Object value) throws DatabaseException {
		searchStarted();
		try {
			// Only creates the value; setPropertyValues is the call that attaches values to an
			// object.
			return database.createPropertyValue(type,value);
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to create property value %s, %s", type, value);
		} finally {
			searchEnded();
		}
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#setPropertyValues(se.belbezo.newdb.domain.AbstractDatabaseObject, java.util.Collection)
	 */
	@Override
	public void setPropertyValues(AbstractDatabaseObject editedObject,
			Collection<DatabasePropertyValue> values) throws DatabaseException {
		searchStarted();
		try {
			// The values are stored for the object and recorded against the current user.
			database.setPropertyValues(editedObject, values, getCurrentUser());
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to set property values for %s, %s", editedObject, values);
		} finally {
			searchEnded();
		}
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#getAttachments(java.util.List)
	 */
	@Override
	public List<DatabaseAttachment> getAttachments(List<Integer> attachmentIds)
	throws DatabaseException {
		searchStarted();
		try {
			// Same empty-list shortcut as getComments(List).
			if(CollectionUtil.isEmpty(attachmentIds)) {
				return Collections.emptyList();
			}
			return database.getAttachments(attachmentIds);
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to get attachments %s", attachmentIds);
		} finally {
			searchEnded();
		}
	}

	public DatabaseAttachment createAttachment(String fileName, String description, File file) throws DatabaseException {
		searchStarted();
		try {
			// Stored under the current project with the given file name and description.
			return database.createAttachment(getCurrentProject(), fileName, description, file);
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to create attachment %s, %s, %s", fileName, description, file.getName());
		} finally {
			searchEnded();
		}
	}

	public void setAttachments(AbstractDatabaseObject object,
			List<DatabaseAttachment> attachments) throws DatabaseException {
		searchStarted();
		try {
			// The attachments are stored for the object and recorded against the current user.
			database.setAttachments(object, attachments, getCurrentUser());
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to set attachments for %s, %s", object, attachments);
		} finally {
			searchEnded();
		}
	}

	public void readAttachment(DatabaseAttachment attachment, FileOutputStream fos) throws DatabaseException {
		searchStarted();
		try {
			// Writes the attachment's contents into fos. The stream is not closed here, so the
			// caller still owns it.
			database.readAttachment(attachment,fos);
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to read attachment %s", attachment);
		} finally {
			searchEnded();
		}
	}

	public DatabaseValue addValue(DatabaseEntry editedObject, DatabaseValueType type, Object value) throws DatabaseException {
		searchStarted();
		try {
			// Returns the value created for the entry and value type.
			return database.addValue(editedObject, type, value);
		} catch (Exception e) {
			throw new DatabaseException(e, "Failed to add value for %s, type %s, value %s", editedObject, type, value);
		} finally {
			searchEnded();
		}
	}

	/**
	 * Returns the live login-time list, so changes made by callers affect the model.
	 */
	public List<DatabaseUser> getAllUsers() {
		return allUsers;
	}

	/**
	 * Returns the live list that addProject appends to.
	 */
	public List<DatabaseProject> getAllProjects() {
		return allProjects;
	}

	/**
	 * Answers from the login-time matrix without a database call. It is null when the user is
	 * unknown or has no role recorded for the project.
	 */
	public DatabaseRole getRole(DatabaseUser user, DatabaseProject project) {
		Map<DatabaseProject, DatabaseRole> roles = userRoles.get(user);
		if(roles != null) {
			return roles.get(project);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#getRole(se.belbezo.newdb.domain.DatabaseUser)
	 */
	@Override
	public DatabaseRole getRole(DatabaseUser user) {
		// Uses the currentProject field, so with no project selected the lookup is made with a
		// null key.
		return getRole(user, currentProject);
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#getUsers(se.belbezo.newdb.domain.DatabaseRole)
	 */
	@Override
	public List<DatabaseUser> getUsers(DatabaseRole role) {
		// Roles are compared by identity, so only users whose stored role is the same object
		// match. A null role falls back to every user with any role in the project.
		if(role != null) {
			return allUsers.stream().filter(u -> getRole(u, getCurrentProject()) == role).collect(Collectors.toList());
		}
		return getUsers();
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#getUsers()
	 */
	@Override
	public List<DatabaseUser> getUsers() {
		// Keeps the users that have any role recorded in the current project.
		return allUsers.stream().filter(u -> getRole(u, getCurrentProject()) != null).collect(Collectors.toList());
	}

	/* (non-Javadoc)
	 * @see se.belbezo.newdb.domain.DatabaseModel#getRole(int)
	 */
	@Override
	public DatabaseRole getRole(int role) {
		// The argument is a position in the roles list, not an id. An empty list gives null, and a
		// position outside a non-empty list throws IndexOutOfBoundsException.
		return !CollectionUtil.isEmpty(roles) ? roles.get(role) : null;
	}

	public void addProject(String name, String description) throws SQLException {
		// The new project is appended to allProjects only; projects and userRoles are left
		// unchanged.
		DatabaseProject project = database.addProject(name ,description);
		allProjects.add(project);
	}

	public void addUser(String login, String passwd, String name, String org, String email, boolean god) throws SQLException {
		// The god flag is passed to the database as it is, and the user is appended to allUsers.
		DatabaseUser user = database.addUser(login, passwd, name,org,email,god);
		allUsers.add(user);
	}

	public void setRole(DatabaseUser user, DatabaseProject project, DatabaseRole role) throws SQLException {
		// Written to the database first; the in-memory matrix is updated only if that succeeds.
		database.setRole(user, project, role);
		Map<DatabaseProject, DatabaseRole> roles = userRoles.get(user);
		// A user with no inner map yet, such as one added after login, gets a fresh one here.
		if(roles == null) {
			roles = new HashMap<DatabaseProject, DatabaseRole>();
			userRoles.put(user,roles);
		}
		roles.put(project, role);
	}

	public List<DatabaseRole> getRoles() {
		return roles;
	}

	public void clearProject(DatabaseProject project) throws SQLException {
		// Affects the database only; no model list is cleared here.
		database.clearProject(project);
	}

	public void notifyProgress(int progress, int total, String text) {
		// Each of the three notify methods is a no-op when no progress support has been set.
		if(progressSupport != null) {
			progressSupport.notifyProgress(progress, total, text);
		}

	}

	public void notifyStarted() {
		if(progressSupport != null) {
			progressSupport.notifyStarted();
		}
	}

	public void notifyFinished() {
		if(progressSupport != null) {
			progressSupport.notifyFinished();
		}
	}

	/**
	 * Get all operators for the current project
	 */

	public Collection<DatabaseUser> getOperatorForCurrentProject() {
		try {
			// Asks the user cache for operators of the current project. Any exception, including
			// the NullPointerException thrown when no project is selected, yields a fresh empty
			// list instead of being propagated.
			return database.getUserCache().getByRole(currentProject.getId(), DatabaseRole.ROLE_OPERATOR);
		} catch (Exception e) {
			return new ArrayList<DatabaseUser>();
		}
	}

}
