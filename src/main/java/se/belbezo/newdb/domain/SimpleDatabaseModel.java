/*
 * Keeps a whole database model in memory: instances sit in a list, their entries in per-instance
 * maps keyed by index combinations, and comments, references and property values in maps keyed by
 * id, with every id drawn from one incrementing counter. Users, roles and the project are fixed
 * default objects. Create methods first check that the unit, index lists, definition or tags
 * passed in are the same objects the inherited registries return by name, then build the object
 * with a fresh id and register it. Lookups and searches scan the instance list, and results come
 * back through iterators whose close does nothing.
 */
package se.belbezo.newdb.domain;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.facilialib.domain.valuecontainer.DefaultValueContainer;
import se.belbezo.facilialib.util.CacheUtil;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.math.common.DistributionParser;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.newdb.domain.sql.ClosableIterator;
import se.belbezo.newdb.util.DatabaseUtil;

public class SimpleDatabaseModel extends AbstractDatabaseModel
{
    /**
     * Keyed by full name followed directly by version, so a distribution named "Beta" with version
     * 2 is stored under "Beta2". getDistribution builds the key the same way.
     */
    private static Map<String, DatabaseDistribution> allDistributions = new HashMap<String, DatabaseDistribution>();
    
    static {
        // Runs once when the class loads, so every model instance shares this one table.
        for (FunctionDistributionMetadata metadata : DistributionParser.getInstance().getAvailableMetadata())
        {
            DatabaseDistribution dist = DatabaseUtil.createDistribution(metadata);
            allDistributions.put(dist.getFullName() + dist.getVersion(), dist);
        }    
    }
    
    private final DatabaseProject defaultProject = new DatabaseProject(0, "Default");
    private final DatabaseUser defaultUser = new DatabaseUser(0, "Default", "", "", "", "", true, true);
    private final DatabaseRole defaultRole = new DatabaseRole(DatabaseRole.ROLE_ADMINISTRATOR, "Default", "");

    /**
     * Starts at 0 and is shared by every kind of object created here, so ids are unique across
     * types within one model. clearCurrentProject does not reset it.
     */
    private int idCounter;

    protected final List<DatabaseInstance> instances = new ArrayList<DatabaseInstance>();

    /**
     * Maps each instance to its entries, keyed by the index combination of each entry. Because the
     * instance itself is a hash key, updateInstance removes and re-inserts it around any mutation.
     */
    protected final Map<DatabaseInstance, Map<DefaultValueContainer.IndexKey, DatabaseEntry>> entriesForInstance = new HashMap<DatabaseInstance, Map<DefaultValueContainer.IndexKey, DatabaseEntry>>();
    private final Map<Integer, DatabaseComment> comments = new HashMap<Integer, DatabaseComment>();
    private final Map<Integer, DatabaseReference> references = new HashMap<Integer, DatabaseReference>();
    private final Map<Integer, DatabasePropertyValue> propertyValues = new HashMap<Integer, DatabasePropertyValue>();

    /**
     * Groups property values by type, so getPropertyValue scans one type's values instead of every
     * value.
     */
    private final Map<DatabasePropertyType, List<DatabasePropertyValue>> propertyValuesByType = new HashMap<DatabasePropertyType, List<DatabasePropertyValue>>();

    // Reusable key for entry lookups
    DefaultValueContainer.IndexKey lookup = new DefaultValueContainer.IndexKey(new Object[0]);

    /**
     * Post-increment, so the first call returns 0, the next 1, and so on.
     */
    protected int createId() {
        return idCounter++;
    }
    
    /**
     * Every user, and every role id below, resolves to the single administrator role.
     */
    @Override
    public DatabaseRole getRole(DatabaseUser user)
    {
        return defaultRole;
    }
    
    @Override
    public DatabaseRole getRole(int role)
    {
        return defaultRole;
    }

    @Override
    public List<DatabaseUser> getUsers(DatabaseRole role)
    {
        return getUsers();
    }
    
    @Override
    public List<DatabaseUser> getUsers()
    {
        return Arrays.asList(defaultUser);
    }

    /**
     * Registers the five built-in value types and sets the inherited current project and user to
     * the defaults, so the model is usable without any login or connect step.
     */
    public SimpleDatabaseModel()
    {
        addValueType(DatabaseValueType.TYPE_VALUE);
        addValueType(DatabaseValueType.TYPE_MIN_VALUE);
        addValueType(DatabaseValueType.TYPE_MAX_VALUE);
        addValueType(DatabaseValueType.TYPE_COLLECTION);
        addValueType(DatabaseValueType.TYPE_EXPRESSION);

        currentProject = defaultProject;
        currentUser = defaultUser;
    }

    /**
     * The parent's registries are cleared first, then every store kept here, leaving an empty
     * model that still uses the same default project and user.
     */
    @Override
    public void clearCurrentProject()
    {
        super.clearCurrentProject();
        instances.clear();
        entriesForInstance.clear();
        comments.clear();
        references.clear();
        propertyValues.clear();
        propertyValuesByType.clear();
    }

    @Override
    public DatabaseValueType createValueType(String name, Class<?> clazz, String description)
    {
        DatabaseValueType type = new DatabaseValueType(createId(), name, clazz, description);
        addValueType(type);
        return type;
    }

    @Override
    public DatabasePropertyType createPropertyType(String name, Class<?> clazz, String description)
    {
        DatabasePropertyType type = new DatabasePropertyType(createId(), getCurrentProject(), clazz, name, description);
        addPropertyType(type);
        return type;
    }

    @Override
    public DatabaseDefinition createDefinition(String name, DatabaseUnit unit,
        List<DatabaseIndexList> dependencies, Map<String, Object> properties)
    {
        // The check compares identity, so a different unit object with the same name is rejected.
        // A null unit fails with a NullPointerException before the check.
        if (getUnit(unit.getName()) != unit)
        {
            throw new IllegalArgumentException("The definition of the instance must exist in this database.");
        }
        // Null dependencies are accepted here, as in updateDefinition.
        if (dependencies != null) {
            for (DatabaseIndexList dependency : dependencies)
            {
                if (getIndexList(dependency.getName()) != dependency)
                {
                    throw new IllegalArgumentException("The dependency " + dependency
                        + " does not exist in this database.");
                }
            }    
        }
        // The trailing argument is passed as null, and the definition is registered through the
        // inherited addDefinition.
        DatabaseDefinition def = new DatabaseDefinition(createId(), name, unit, dependencies, properties,
            null);
        addDefinition(def);
        return def;
    }

    /**
     * Linear scan of all instances. Matching relies on the tag's equality as used by the
     * instance's tag collection.
     */
    public List<DatabaseInstance> getByTag(DatabaseTag tag)
    {
        List<DatabaseInstance> byTag = new ArrayList<DatabaseInstance>();
        for (DatabaseInstance instance : this.instances)
        {
            if (instance.getTags().contains(tag))
            {
                byTag.add(instance);
            }
        }
        return byTag;
    }

    @Override
    public void updateDefinition(DatabaseDefinition definition, String name, DatabaseUnit unit,
        List<DatabaseIndexList> dependencies, Map<String, Object> properties)
    {
        // The same identity checks as createDefinition, so an update cannot point a definition at
        // a foreign unit or index list.
        if (getUnit(unit.getName()) != unit)
        {
            throw new IllegalArgumentException("The definition of the instance must exist in this database.");
        }

        if (dependencies != null) {
            for (DatabaseIndexList dependency : dependencies)
            {
                if (getIndexList(dependency.getName()) != dependency)
                {
                    throw new IllegalArgumentException("The dependency " + dependency + " does not exist in this database.");
                }
            }
        }

        // Applied only after every check passes, so a rejected update leaves the definition
        // unchanged.
        definition.setName(name);
        definition.setProperties(properties);
        definition.setUnit(unit);
        definition.setIndexLists(dependencies);
    }

    @Override
    public DatabaseTag createTag(String name)
    {
        DatabaseTag tag = new DatabaseTag(createId(), null, name);
        addTag(tag);
        return tag;
    }

    @Override
    public DatabaseUnit createUnit(String name)
    {
        DatabaseUnit unit = new DatabaseUnit(createId(), null, name);
        addUnit(unit);
        return unit;
    }

    @Override
    public DatabaseCategory createCategory(String name, String description)
    {
        DatabaseCategory cat = new DatabaseCategory(createId(), null, name, description);
        addCategory(cat);
        return cat;
    }

    @Override
    public DatabaseInstance createInstance(DatabaseDefinition definition, GUID guid,
        List<DatabaseTag> tags, DatabaseUser user)
    {
        // The definition must be the very object this model returns for its name.
        if (this.getDefinition(definition.getName()) != definition)
            throw new IllegalArgumentException("The definition of the instance must exist in this database.");
        // A null tag list becomes an empty list, so the instance is created untagged and the loop
        // below runs zero times.
        if(tags == null) {
            tags = Collections.emptyList();
        }
        for (DatabaseTag tag : tags)
            if (this.getTag(tag.getName()) != tag)
                throw new IllegalArgumentException("The tag " + tag + " does not exist in this database.");
        DatabaseInstance instance = new DatabaseInstance(createId(), guid, definition, null, tags, user);
        return this.addInstance(instance);
    }

    /**
     * The instance joins the list before setEntries runs, because setEntries looks the instance up
     * by id and would throw otherwise.
     */
    protected DatabaseInstance addInstance(DatabaseInstance instance)
    {
        instances.add(instance);
        this.setEntries(instance, new HashMap<DefaultValueContainer.IndexKey, DatabaseEntry>());
        return instance;
    }

    @Override
    public void removeInstance(DatabaseInstance instance) throws DatabaseException
    {
        // The instance is dropped from the list before counting, otherwise it would count itself.
        // Its definition is removed once no remaining instance uses it, and only then does the
        // parent do its own removal.
        entriesForInstance.remove(instance);
        instances.remove(instance);
        if(getInstances(instance.getDefinition()).size() == 0) {
            removeDefinition(instance.getDefinition());
        }
        super.removeInstance(instance);
    }

    @Override
    public void setPropertyValues(AbstractDatabaseObject object, Map<String, DatabasePropertyValue> values)
    {
        // A DatabaseException from the parent is printed and swallowed, so callers of this
        // overload never see it.
        try
        {
            super.setPropertyValues(object, values);
        }
        catch (DatabaseException ignored)
        {
            ignored.printStackTrace();
        }
    }

    /**
     * Collects the union of value types across every entry of the instance. A null instance gives
     * an empty list, and the order of the result follows the HashSet, not the entries.
     */
    @Override
    public List<DatabaseValueType> getValueTypes(DatabaseInstance instance)
    {
        Set<DatabaseValueType> types = new HashSet<DatabaseValueType>();
        if (instance != null)
        {
            Iterator<List<DatabaseEntry>> i = iterateEntries(instance);
            while (i.hasNext())
            {
                List<DatabaseEntry> chunk = i.next();
               for (DatabaseEntry entry : chunk) {
                   types.addAll(entry.getValues().keySet());
               }
            }
        }
        return new ArrayList<DatabaseValueType>(types);
    }

    /**
     * Sets the entries for the instance.
     * @param instance
     *        the instance.
     * @param entries
     *        the entries.
     */
    public void setEntries(DatabaseInstance instance, Map<DefaultValueContainer.IndexKey, DatabaseEntry> entries)
    {
        // Only instances already registered through addInstance or createInstance pass this
        // identity check. Any previous entry map for the instance is replaced, not merged.
        if (getInstance(instance.getId()) != instance)
            throw new IllegalArgumentException("The instance does not exist in this database.");
        entriesForInstance.put(instance, entries);
    }

    @Override
    public void updateInstance(DatabaseInstance instance, List<DatabaseTag> tags, DatabaseUser user)
    {
        // A null tag list fails here with a NullPointerException, unlike createInstance, which
        // treats null as empty.
        for (DatabaseTag tag : tags)
        {
            DatabaseTag inDB = getTag(tag.getName());
            if (inDB != tag)
                throw new IllegalArgumentException("The tag " + tag + " does not exist in this database.");
        }
        // The instance is a HashMap key, so it is taken out before its tags and owner change and
        // put back afterwards. If its hash depends on those fields, changing them in place would
        // strand its entry map. An instance with no map is put back mapped to null.
        Map<DefaultValueContainer.IndexKey, DatabaseEntry> entries = entriesForInstance.remove(instance);
        instance.setTags(tags);
        instance.setOwner(user);
        this.entriesForInstance.put(instance, entries);
    }

    @Override
    public void updateEntry(DatabaseEntry entry, DatabaseDistribution pdf, Map<DatabaseValueType, DatabaseValue> values)
    {
        // Existing values are cleared, then each given value is rebuilt with a fresh id, copying
        // only its raw value. For example, two types in the map produce two new DatabaseValue
        // objects with two new ids.
        entry.setDistribution(pdf);
        entry.getValues().clear();
        for (DatabaseValueType type : values.keySet())
        {
            Object value = values.get(type).getValue();
            entry.putValue(new DatabaseValue(createId(), type, value));
        }
    }

    @Override
    public DatabaseIndex createIndex(String name)
    {
        // The index is given an id but is not registered anywhere. addIndex is what attaches it to
        // a list.
        return new DatabaseIndex(createId(), name, null, null);
    }

    @Override
    public DatabaseIndex addIndex(DatabaseIndexList list, String name)
    {
        DatabaseIndex index = this.createIndex(name);
        list.addIndex(index);
        return index;
    }

    @Override
    public DatabaseIndexList addIndexList(String name, DatabaseIndexList.IndexListType type,
        DatabaseIndexList parent, String description, List<DatabaseIndex> indices)
    {
        // Delegates registration to the inherited addIndexList overload that takes a built list.
        DatabaseIndexList list = new DatabaseIndexList(createId(), name, type, parent, description, null, indices);
        addIndexList(list);
        return list;
    }

    @Override
    public void updateIndexList(DatabaseIndexList indexList, List<DatabaseIndex> indices)
    {
        // Replaces the indices without checking them against this model.
        indexList.setIndices(indices);
    }

    @Override
    public ClosableIterator<DatabaseTag> getTags(Set<DatabaseTag> currentTags)
    {
        // Iterates the caller's own set, so remove on the iterator removes from that set.
        return new TagIterator(currentTags);
    }

    /**
     * Reuses the shared lookup key by swapping in the indices, which avoids building a key per
     * call. Returns null when the instance has no entry map or no entry matches the combination.
     */
    @Override
    public DatabaseEntry getEntry(DatabaseInstance instance, DatabaseIndex[] indices)
    {
        Map<DefaultValueContainer.IndexKey, DatabaseEntry> entries = entriesForInstance.get(instance);
        if (entries != null)
        {
            lookup.setIndices(indices);
            return entries.get(lookup);
        }
        return null;
    }

    @Override
    public ClosableIterator<DatabaseReview> iterateReviews(DatabaseInstance instance)
    {
        return null;
    }

    @Override
    public ClosableIterator<List<DatabaseEntry>> iterateEntries(DatabaseInstance instance)
    {
        // All entries come back as one chunk, so the iterator yields exactly one list, which is
        // empty when the instance has no entries. The list is a copy, so later entry changes do
        // not show in it.
        List<DatabaseEntry> chunk = new ArrayList<DatabaseEntry>();
        if (entriesForInstance.get(instance) != null)
        {
            chunk.addAll(entriesForInstance.get(instance).values());
        }
        return new DummyIterator<List<DatabaseEntry>>(Arrays.asList(chunk));
    }

    @Override
    public ClosableIterator<DatabaseInstance> iterateInstances(InstanceSearchCriteria criteria)
    {
        // Only the text, dependencies, tags and properties take part in the filter below. The
        // other getters are called, but their results are not used.
        String text = criteria.getText();
        Set<DatabaseIndexList> dependencies = criteria.getDependencies();
        Set<DatabaseTag> tags = criteria.getTags();
        criteria.getUsabilityTypes();
        criteria.isStrict();
        criteria.getReviewers();
        Map<String, Set<String>> properties = criteria.getProperties();

        List<DatabaseInstance> search = new ArrayList<DatabaseInstance>();
        for (DatabaseInstance instance : instances)
        {
            // Empty text matches every instance. Otherwise the definition name must contain the
            // text, compared case-sensitively.
            boolean match = StringUtil.isEmpty(text) || instance.getDefinition().getName().contains(text);

            if (dependencies != null)
                match &= instance.getDependencies().containsAll(dependencies);

            // Once match is false, the tag and property checks are skipped.
            if (match && tags != null)
                match &= instance.getTags().containsAll(tags);

            if (match && !CollectionUtil.isEmpty(properties))
            {
                for (Map.Entry<String, Set<String>> entry : properties.entrySet())
                {
                    String propertyName = entry.getKey();
                    Set<String> propertyValues = entry.getValue();

                    // A property with no accepted values places no constraint on the instance.
                    if (CollectionUtil.isEmpty(propertyValues))
                    {
                        continue;
                    }
                    // A property value that is not a String throws a ClassCastException. For
                    // example, with Region accepting {"North", "South"}, an instance whose Region
                    // is "North" stays matched, and one whose Region is "East" is excluded.
                    String instanceValue = (String) instance.getPropertyValueObject(propertyName);
                    match &= propertyValues.contains(instanceValue);
                }
            }

            if (match)
            {
                search.add(instance);
            }
        }
        return new DummyIterator<DatabaseInstance>(search);
    }

    @Override
    public ClosableIterator<DatabaseHistory> iterateHistory()
    {
        return null;
    }

    @Override
    public boolean login(String userName, String password)
    {
        return true;
    }

    @Override
    public void setCurrentProject(DatabaseProject currentProject)
    {
    }

    @Override
    public void refreshCurrentProject()
    {
    }

    @Override
    public void connect() throws SQLException
    {
    }

    @Override
    public void initialize() throws SQLException
    {
    }

    @Override
    public DatabaseEntry createEntryFor(DatabaseInstance instance, DatabaseIndex[] indices)
    {
        if (getInstance(instance.getId()) != instance)
            throw new IllegalArgumentException("The instance does not exist in the in this database.");
        // Each entry gets a fresh GUID. The put below replaces any entry already stored under the
        // same index combination, and an instance without an entry map gets a new one.
        DatabaseEntry entry = new DatabaseEntry(createId(), instance, GUID.create(), null, indices);
        Map<DefaultValueContainer.IndexKey, DatabaseEntry> entries = entriesForInstance.get(instance);
        if (entries == null)
        {
            entries = new HashMap<DefaultValueContainer.IndexKey, DatabaseEntry>();
            this.entriesForInstance.put(instance, entries);
        }
        entries.put(new DefaultValueContainer.IndexKey(indices), entry);
        return entry;
    }

    /**
     * Gets the instance with the given id.
     * @param id
     *            the id of the instance.
     * @return the instance or null.
     */
    @Override
    public DatabaseInstance getInstance(int id)
    {
        // Linear scan that returns the first instance with a matching id.
        for (DatabaseInstance instance : instances)
        {
            if (id == instance.getId())
                return instance;
        }
        return null;
    }

    /**
     * Gets the instance with the given guid.
     * @param guid
     *            the guid of the instance.
     * @return the instance or null.
     */
    @Override
    public DatabaseInstance getInstance(GUID guid)
    {
        for (DatabaseInstance instance : instances)
        {
            // Objects.equals lets a null guid match an instance whose guid is null.
            if (Objects.equals(guid, instance.getGuid()))
                return instance;
        }
        return null;
    }

    @Override
    public List<DatabaseInstance> getInstances(DatabaseDefinition dbDef)
    {
        List<DatabaseInstance> i = new ArrayList<DatabaseInstance>();
        for (DatabaseInstance instance : instances)
        {
            // Definitions are compared by identity, not by name.
            if (instance.getDefinition() == dbDef)
                i.add(instance);
        }
        return i;
    }

    @Override
    public List<DatabaseInstance> getInstances(DatabaseDefinition dbDef, List<String> tagNames,
        boolean strict)
    {
        // With strict set, an instance needs all the named tags; otherwise it needs at least one.
        // For tags {a, b}, an instance tagged only a is dropped when strict and kept when not. An
        // empty name list keeps every instance when strict and drops every instance when not.
        List<DatabaseTag> tags = new ArrayList<DatabaseTag>();
        for (String name : tagNames)
            tags.add(getTag(name));
        List<DatabaseInstance> all = getInstances(dbDef);
        Iterator<DatabaseInstance> i = all.iterator();
        while (i.hasNext())
        {
            DatabaseInstance next = i.next();
            if (strict)
            {
                if (!next.getTags().containsAll(tags))
                    i.remove();
            }
            else
            {
                boolean hasOne = false;
                for (DatabaseTag tag : tags)
                {
                    if (next.getTags().contains(tag))
                    {
                        hasOne = true;
                        break;
                    }
                }
                if (!hasOne)
                    i.remove();
            }
        }
        return all;
    }

    @Override
    public DatabaseDistribution getDistribution(String fullName, int version) {
        // A name and version that are not in the static table give null.
        return allDistributions.get(fullName+version);
    }

    @Override
    public List<DatabaseComment> getComments(List<Integer> ids)
    {
        // A null or empty id list gives an immutable empty list. An unknown id adds a null, so
        // results stay aligned with the ids.
        if(CollectionUtil.isEmpty(ids)) {
            return Collections.emptyList();
        }
        List<DatabaseComment> coms = new ArrayList<DatabaseComment>();
        for(Integer i : ids) {
            coms.add(comments.get(i));
        }
        return coms;
    }

    @Override
    public List<DatabaseReference> getReferences(List<Integer> ids)
    {
        if(CollectionUtil.isEmpty(ids)) {
            return Collections.emptyList();
        }
        List<DatabaseReference> refs = new ArrayList<DatabaseReference>();
        for(Integer i : ids) {
            refs.add(references.get(i));
        }
        return refs;
    }
    
    @Override
    public void setReferences(AbstractDatabaseObject object, List<DatabaseReference> references)
    {
        // Each reference is registered by id before the object is given those ids. A null list
        // leaves the object unchanged.
        if(references != null) {
            for(DatabaseReference reference : references) {
                this.references.put(reference.getId(), reference);
            }
            object.setReferenceIds(DatabaseUtil.getIds(references));
        }
    }
    
    @Override
    public DatabaseReference createReference(String name, String description)
    {
        // The reference is registered but not attached to any object; setReferences does that.
        int id = createId();
        DatabaseReference ref = new DatabaseReference(id, null, name, description);
        this.references.put(id, ref);
        return ref;
    }
    
    @Override
    public void deleteReference(DatabaseReference ref)
    {
        // Only the registry entry is removed. An object that still holds the id gets null at that
        // position from getReferences.
        this.references.remove(ref.getId());
    }
        
    @Override
    public void setPropertyValues(AbstractDatabaseObject object, Collection<DatabasePropertyValue> values)
    {
        // Replaces all of the object's values. A null collection leaves them unchanged, and an
        // empty one clears them.
        if (values != null)
        {
            object.removePropertyValues();
            for (DatabasePropertyValue value : values)
            {
                object.addPropertyValue(value);
            }
        }
    }

    @Override
    public DatabasePropertyValue createPropertyValue(DatabasePropertyType type, Object value)
    {
        int id = createId();
        DatabasePropertyValue propertyValue = new DatabasePropertyValue(id, type, value);
        this.propertyValues.put(id, propertyValue);
        // The value is also added to the by-type map that getPropertyValue scans.
        CacheUtil.addToListCache(type, propertyValue, propertyValuesByType);
        return propertyValue;
    }
    
    /**
     * Remembers the last value found, so repeated lookups of the same type and value skip the
     * scan.
     */
    DatabasePropertyValue lastReturnedValue = null;
    public DatabasePropertyValue getPropertyValue(DatabasePropertyType type, Object value)
    {
        // Fast path: the same type and an equal value as the last hit return the remembered object
        // at once.
        if (lastReturnedValue != null && 
            lastReturnedValue.getPropertyType().equals(type) &&
            lastReturnedValue.getValue().equals(value))
        {
            return lastReturnedValue;
        }
        // Returns null when nothing of this type has been created, or when no value of the type is
        // equal to the one given.
        List<DatabasePropertyValue> values = propertyValuesByType.get(type);
        if (values != null)
        {
            for (DatabasePropertyValue propertyValue : values)
            {
                if (propertyValue.getPropertyType().equals(type) &&
                    propertyValue.getValue().equals(value))
                {
                    lastReturnedValue = propertyValue;
                    return propertyValue;
                }
            }
        }
        return null;
    }

    @Override
    public List<DatabaseAttachment> getAttachments(List<Integer> attachmentIds)
    {
        // No attachments are stored, so the result is always empty.
        return Collections.emptyList();
    }

    @Override
    public DatabaseComment addComment(AbstractDatabaseObject editedObject, String text)
    {
        int id = createId();
        // The comment is registered by id and its id is recorded on the edited object, which is
        // how getComments later finds it.
        DatabaseComment comment = new DatabaseComment(id, null, text, null);
        this.comments.put(id, comment);
        editedObject.addCommentId(comment.getId());
        return comment;
    }
    
    @Override
    public void updateComment(DatabaseComment comment, String text)
    {
        comment.setComment(text);
    }

    @Override
    public void removeComment(AbstractDatabaseObject object, DatabaseComment comment)
    {
        // Only the object's reference to the comment is dropped. The comment itself stays in the
        // registry, so getComments still resolves its id.
        object.getCommentIds().remove(comment.getId());
    }
    
    /**
     * A non-static inner class that forwards each call to the wrapped set's iterator. close has
     * nothing to release.
     */
    public class TagIterator implements ClosableIterator<DatabaseTag>
    {
        private final Iterator<DatabaseTag> delegate;

        public TagIterator(Set<DatabaseTag> currentTags)
        {
            delegate = currentTags.iterator();
        }

        @Override
        public boolean hasNext()
        {
            return delegate.hasNext();
        }

        @Override
        public DatabaseTag next()
        {
            return delegate.next();
        }

        @Override
        public void remove()
        {
            delegate.remove();
        }

        @Override
        public void close() throws Exception
        {
            // Nothing.
        }
    }

    /**
     * Wraps any collection's iterator, and remove writes through to that collection. When the
     * backing list comes from Arrays.asList, as in iterateEntries, remove throws an
     * UnsupportedOperationException.
     */
    public static class DummyIterator<T> implements ClosableIterator<T>
    {
        private final Iterator<T> i;

        public DummyIterator(Collection<T> values)
        {
            this.i = values.iterator();
        }

        @Override
        public void close() throws Exception
        {
        }

        @Override
        public boolean hasNext()
        {
            return i.hasNext();
        }

        @Override
        public T next()
        {
            return i.next();
        }

        @Override
        public void remove()
        {
            i.remove();
        }

    }

    public Collection<DatabaseEntry> getEntries(DatabaseInstance instance)
    {
        // Returns the map's live values view, so removing through it removes entries. An instance
        // with no entry map causes a NullPointerException.
        return entriesForInstance.get(instance).values();
    }

    @Override
    public DatabaseReview getCurrentReview(DatabaseInstance instance)
    {
        // Returns null rather than a review, so callers must check for null.
        return null;
    }

}
