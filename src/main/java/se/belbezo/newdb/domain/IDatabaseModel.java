/*
 * Declares the operations the rest of the program uses to reach a stored database: connecting and
 * logging in, choosing a project, reference data such as value types, units, categories, tags and
 * index lists, definitions with their instances and entries, and the comments, references,
 * properties and attachments hung on them. The search list models in this package use only the
 * interface. They register a DatabaseListener with addDatabaseListener, then read results on a
 * worker thread through iterateInstances or iterateReviews, and close each ClosableIterator in a
 * finally block after reading it.
 */
package se.belbezo.newdb.domain;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.facilialib.domain.common.ISymbol;
import se.belbezo.facilialib.domain.validation.ValidationResult;
import se.belbezo.facilialib.gui.util.IProgressListener;
import se.belbezo.math.stat.samp.IDistribution;
import se.belbezo.newdb.domain.sql.ClosableIterator;
import se.belbezo.newdb.gui.view.values.EntrySearchTableModel;

/**
 * Methods that declare DatabaseException can fail against the store. Plain getters such as
 * getUnits, getCategories and getValueTypes() declare no checked exception, so callers need no
 * handling for them.
 */
public interface IDatabaseModel 
{
  /**
   * connect and initialize report failures as SQLException, while disconnect and the other methods
   * use DatabaseException, so startup code must handle both kinds.
   */
  public void connect() throws SQLException;
  
  public void initialize() throws SQLException;
  
  public void disconnect() throws DatabaseException;

  /**
   * Tries to login without requesting password or username from the user.
   * @return true if the login was successful.
   * @throws DatabaseException
   */
  public boolean login() throws DatabaseException;
  
  /** True if the model supports logging in with specified user and password 
   * @throws DatabaseException */
  public boolean login(String userName, String password) throws DatabaseException;
  
  /** The system should keep one cache of Users and return the same objects to all.
   * This is a bit less optimal and requires you to do /calls/ that are not persistence
   * level calls. Only use this if you want the values anyway. */ 
  public Collection<DatabaseUser> getUsers();
  public List<DatabaseProject> getProjects();
  
  /**
   * The search list models here clear their rows when a TYPE_PROJECT_SELECTED event arrives, which
   * ties what they show to the current project.
   */
  public DatabaseProject getCurrentProject();
  public void setCurrentProject(DatabaseProject project) throws DatabaseException;
  public void refreshCurrentProject() throws DatabaseException;
  
  /**
   * The Java class argument gives the type of the values this value type holds; createPropertyType
   * below takes the same three arguments.
   */
  public DatabaseValueType createValueType(String name, Class<?> javaClass, String description) throws DatabaseException;
  public List<DatabaseValueType> getValueTypes();
  /**
   * Unlike the no-argument form, this narrows the value types to those of one instance and can
   * fail.
   */
  public List<DatabaseValueType> getValueTypes(DatabaseInstance instance) throws DatabaseException;
  
  public DatabasePropertyType createPropertyType(String name, Class<?> javaClass, String description) throws DatabaseException;
  public DatabasePropertyType getPropertyType(String name);
  
  public List<DatabaseUsabilityType> getUsabilityTypes();
  public List<DatabaseUsabilityType> getUsabilityTypesForCurrentUser();
  
  public DatabaseValueType getValueType(String name);
  public DatabaseValueType addValueType(DatabaseValueType definition) throws DatabaseException;
  
  /**
   * Get a list of all available units.
   */
  public List<DatabaseUnit> getUnits();
  
  /**
   * Get a list of name of available parameters.
   */
  public List<String> getParameterNames();
  
  /**
   * Get a list of available categories. To add new category, use createCategory method.
   */
  public List<DatabaseCategory> getCategories();
  
  public DatabaseDefinition getDefinition(String name);
  
  public List<DatabaseDefinition> getDefinitions();
  
  /**
   * The older form, with each descriptive attribute as its own parameter. createDefinition passes
   * everything besides name, unit and index lists in a properties map keyed by name.
   */
  @Deprecated
  public DatabaseDefinition addDefinition(
      String name, String fullName, String description, 
      DatabaseUnit unit, ISymbol symbol, List<DatabaseIndexList> indexLists, String author, 
      DatabaseCategory category, String reference) throws DatabaseException;
  public DatabaseDefinition createDefinition(String name, DatabaseUnit unit, List<DatabaseIndexList> indexLists, Map<String,Object> properties)
  throws DatabaseException;
  
  /**
   * The older update form, with each attribute passed separately. The overload below carries the
   * remaining attributes in a properties map, as createDefinition does.
   */
  @Deprecated
  public void updateDefinition(
      DatabaseDefinition definition, String name, String fullName, 
      String description, String author, DatabaseCategory category, 
      DatabaseUnit unit, ISymbol symbol, List<DatabaseIndexList> indexLists) throws DatabaseException;
  public void updateDefinition(DatabaseDefinition definition, String name, DatabaseUnit unit, 
      List<DatabaseIndexList> indexLists,Map<String,Object> properties) throws DatabaseException;

  /**
   * Checks a candidate definition name, like isIndexListUnique does for index lists.
   * validateDefinitionName returns a ValidationResult for the same kind of name.
   */
  public boolean isDefinitionUnique(String name);
  
  public DatabaseTag createTag(String name) throws DatabaseException;
  public Set<DatabaseTag> getAllTags();
  /**
   * Returns a ClosableIterator, which the caller must close like those returned by the iterate
   * methods.
   */
  public ClosableIterator<DatabaseTag> getTags(Set<DatabaseTag> tags) throws DatabaseException;
  
  public DatabaseUnit createUnit(String name) throws DatabaseException;
  
  public DatabaseCategory createCategory(String name, String description) throws DatabaseException;
  
  /**
   * Instances can be looked up by numeric id or by GUID. Both lookups can fail.
   */
  public DatabaseInstance getInstance(int id) throws DatabaseException;
  public DatabaseInstance getInstance(GUID guid) throws DatabaseException;
  public DatabaseInstance createInstance(DatabaseDefinition definition, GUID guid, List<DatabaseTag> tags, DatabaseUser owner) 
  throws DatabaseException;
  public void updateInstance(DatabaseInstance instance, List<DatabaseTag> tags, DatabaseUser owner) throws DatabaseException;
  public List<DatabaseInstance> getInstances(DatabaseDefinition definition) throws DatabaseException;
  /**
   * The strict flag matches the STRICT entry that InstanceSearchCriteria carries for
   * iterateInstances.
   */
  public List<DatabaseInstance> getInstances(DatabaseDefinition definition, List<String> names, boolean strict) throws DatabaseException;
  
  /**
   * The index array picks one entry of the instance; createEntryFor takes the same instance and
   * index array shape.
   */
  public DatabaseEntry getEntry(DatabaseInstance instance, DatabaseIndex[] indices) throws DatabaseException;
  
  /**
   * Two overloads accept the distribution as an IDistribution or as a DatabaseDistribution.
   * getDistribution and getDistributionValues further down convert between the two forms.
   */
  public void updateEntry(DatabaseEntry entry, 
      IDistribution distribution, Map<DatabaseValueType, DatabaseValue> values) throws DatabaseException;
  
  public void updateEntry(DatabaseEntry entry, 
      DatabaseDistribution distribution, Map<DatabaseValueType, DatabaseValue> values) throws DatabaseException;
  
  public DatabaseIndexList getIndexList(String name);
  public DatabaseIndexList addIndexList(String name, DatabaseIndexList.IndexListType indexListType,
      DatabaseIndexList parent, String description, List<DatabaseIndex> indices) throws DatabaseException;
  public List<DatabaseIndexList> getIndexLists();
  public void updateIndexList(DatabaseIndexList databaseIndexList, List<DatabaseIndex> indices) throws DatabaseException;
  
  public boolean isIndexListUnique(String name);
  
  public DatabaseIndex addIndex(DatabaseIndexList indexList, String name) throws DatabaseException;
  
  public DatabaseIndex createIndex(String name) throws DatabaseException;

  public ValidationResult validateName(String name);
  public ValidationResult validateDefinitionName(String name);

  public ValidationResult validateIndexListName(String name);
  
  /**
   * Each step yields a list of entries rather than a single entry.
   */
  public ClosableIterator<List<DatabaseEntry>> iterateEntries(DatabaseInstance instance) throws DatabaseException;
  /**
   * InstanceSearchListModel reads this on a background worker, stops at the criteria's getMaxHits,
   * and closes the iterator in finally.
   */
  public ClosableIterator<DatabaseInstance> iterateInstances(InstanceSearchCriteria criteria) throws DatabaseException;
  public ClosableIterator<DatabaseHistory> iterateHistory() throws DatabaseException;
  /**
   * ReviewSearchListModel reads this for one instance with no hit limit and closes the iterator in
   * finally.
   */
  public ClosableIterator<DatabaseReview> iterateReviews(DatabaseInstance instance) throws DatabaseException;
  
  public IDistribution createDistribution(DatabaseEntry entry);
  public Map<DatabaseValueType, DatabaseValue> getDistributionValues(DatabaseDistribution databaseDistribution,
      IDistribution distribution);
  public DatabaseDistribution getDistribution(IDistribution distribution);
  public DatabaseDistribution getDistribution(String typeName, int distributionCode);
  
  public DatabaseUser getCurrentUser();
  public DatabaseRole getCurrentRole();
  public DatabaseRole getRole(int databaseId);
  public DatabaseRole getRole(DatabaseUser user);
  public List<DatabaseUser> getUsers(DatabaseRole role);
  
  public DatabaseEntry createEntryFor(DatabaseInstance databaseInstance,
      DatabaseIndex[] indices) throws DatabaseException;
  public DatabaseUnit getUnit(String name);
  
  public DatabaseCategory getCategory(String name);
  
  public DatabaseTag getTag(String name);
  public Set<String> getTagNames();
  /**
   * Resolves several tag names at once and returns an array rather than a set.
   */
  public DatabaseTag[] getTags(String[] parts);
  
  public DatabaseReference getReference(String template);
  public DatabaseReference createReference(String url, String name) throws DatabaseException;
  public void deleteReference(DatabaseReference reference) throws DatabaseException;
  public List<DatabaseReference> getReferences();
  public List<DatabaseReference> getReferences(List<Integer> referenceIds) throws DatabaseException;
  /**
   * The parameter name marks the objects references attach to. addComment and removeComment take
   * the same kind of object.
   */
  public void setReferences(AbstractDatabaseObject reviewOrEntry, List<DatabaseReference> references) throws DatabaseException;
  
  public DatabaseComment addComment(AbstractDatabaseObject reviewOrEntry, String body) throws DatabaseException;
  public void updateComment(DatabaseComment comment, String body) throws DatabaseException;
  public void removeComment(AbstractDatabaseObject reviewOrEntry, DatabaseComment comment) throws DatabaseException;
  public List<DatabaseComment> getComments(List<Integer> commentIds) throws DatabaseException;
  
  public DatabasePropertyValue createPropertyValue(DatabasePropertyType type, Object value) throws DatabaseException;
  public void setPropertyValues(AbstractDatabaseObject object, Collection<DatabasePropertyValue> values) throws DatabaseException;
  
  public List<DatabaseAttachment> getAttachments(List<Integer> ids) throws DatabaseException;
  
  /**
   * Both search list models register here in their constructors. Neither calls
   * removeDatabaseListener.
   */
  public void addDatabaseListener(DatabaseListener listener);
  public void removeDatabaseListener(DatabaseListener listener);
  public void addProgressListener(IProgressListener listener);
  
  public DatabaseReview getCurrentReview(DatabaseInstance instance) throws DatabaseException;
  
  public EEditPermission getPermissions(AbstractDatabaseObject object);
  
  /**
   * The three getters hand out Swing list and table models that hold search results for views.
   */
  public InstanceSearchListModel getInstanceSearchResults();
  public ReviewSearchListModel getReviewSearchResults();
  public EntrySearchTableModel getEntrySearchResults();
}
