/*
 * Central access point to a SQL Server database, built as a lazily created singleton that owns one
 * JDBC connection, a pool of ids and a set of per-entity caches. Connecting stores the
 * credentials, opens the connection and rebuilds every cache through read(). State changes are
 * reported to ChangeListeners through changeSupport. Ids come from ranges reserved by a stored
 * procedure and are handed out locally. Nearly all public methods forward to the cache that owns
 * the entity type, so a maintainer changing persistence behaviour will usually work in those
 * caches rather than here.
 */
package se.belbezo.newdb.domain.sql;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.event.ChangeListener;

import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.facilialib.domain.valuecontainer.DefaultValueContainer;
import se.belbezo.facilialib.gui.event.ChangeSupport;
import se.belbezo.facilialib.resources.Resources;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.newdb.domain.AbstractDatabaseObject;
import se.belbezo.newdb.domain.DatabaseAttachment;
import se.belbezo.newdb.domain.DatabaseCategory;
import se.belbezo.newdb.domain.DatabaseComment;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseDistribution;
import se.belbezo.newdb.domain.DatabaseEntry;
import se.belbezo.newdb.domain.DatabaseHistory;
import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DatabasePropertyType;
import se.belbezo.newdb.domain.DatabasePropertyValue;
import se.belbezo.newdb.domain.DatabaseReference;
import se.belbezo.newdb.domain.DatabaseReview;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DatabaseTag;
import se.belbezo.newdb.domain.DatabaseUnit;
import se.belbezo.newdb.domain.DatabaseUsabilityType;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.domain.DatabaseValue;
import se.belbezo.newdb.domain.DatabaseValueType;
import se.belbezo.newdb.domain.InstanceSearchCriteria;
import se.belbezo.newdb.util.DatabaseUtil;

public class BelbezoDatabase {
	/**
	 * Package-private and static; getDatabase() creates it on first use, and the constructor is
	 * private, so getDatabase() is the only place here that makes one.
	 */
	static BelbezoDatabase instance;

	/**
	 * Synchronized on the class, so two threads calling this for the first time at once still get
	 * the same single instance.
	 */
	public synchronized static BelbezoDatabase getDatabase() {
		if (instance == null) {
			instance = new BelbezoDatabase();
		}
		return instance;
	}
	
	/**
	 * Hands out ids from a block reserved in the database, so most calls need no round trip.
	 * Before the first allocation, and after a failed one, all three fields are -1.
	 */
	private class IdPool {
		long start = -1;
		long end = -1;
		long cursor = -1;
		/**
		 * A new block is fetched when there is none yet (cursor == -1) or when the current one is
		 * used up. With a block of minId 5000 and maxId 5999, calls return 5000 through 5999;
		 * after 5999 the cursor is 6000, which is greater than end, so the next call allocates
		 * again. The end of the block is thus treated as inclusive. The long cursor is narrowed to
		 * int on return.
		 */
		public synchronized int generateId() throws SQLException {
			if(cursor > end || cursor == -1) {
				try {
					allocate(1000);
				} catch (SQLException e) {
					e.printStackTrace();
					start = -1;
					end = -1;
					cursor = -1;
					throw e;
				}
			}
			long tmp = cursor;
			cursor++;
			return (int)tmp;
		}
		
		/**
		 * Calls the stored procedure usp_AllocateIds with named parameters: n is the size
		 * requested, and minId and maxId come back as BIGINT out parameters. It goes through
		 * getConnection(), which may reconnect first. start, end and cursor are set only after
		 * both out values are read, so a failure leaves the old values for the caller's reset.
		 */
		private void allocate(long n) throws SQLException {
			String sql = "{call usp_AllocateIds(?,?,?)}";
			CallableStatement allocateIdsStmt = BelbezoDatabase.getDatabase().getConnection().prepareCall(sql);
			allocateIdsStmt.setLong("n", n);
			allocateIdsStmt.registerOutParameter("minId",java.sql.Types.BIGINT);
			allocateIdsStmt.registerOutParameter("maxId",java.sql.Types.BIGINT);
			allocateIdsStmt.executeQuery();
			long minId = allocateIdsStmt.getLong("minId");
			long maxId = allocateIdsStmt.getLong("maxId");
			start = minId;
			end = maxId;
			cursor = start;
		}
		
		
	}
	/**
	 * Static, but replaced with a new pool each time the constructor runs, which happens once
	 * through getDatabase().
	 */
	static IdPool idPoolInstance;
	
	/**
	 * Null until the first reconnect(); after disconnect() it still refers to the closed
	 * connection.
	 */
	private Connection con;
	/**
	 * Final and created last in the constructor. It is only used by setState(), which the
	 * constructor never reaches.
	 */
	private final ChangeSupport changeSupport;

	/**
	 * Each of these is replaced with a new instance whenever read() runs, so outside code should
	 * fetch them through the getters rather than keep references across a reconnect.
	 */
	private ValueTypeCache valueTypeCache;
	private PropertyTypeCache propertyTypeCache;
	private EventTypeCache eventTypeCache;
	private CollectionCache collectionCache;
	private HistoryCache historyCache;
	private RoleCache roleCache;
	private ProjectCache projectCache;
	private UnitCache unitCache;
	private CommentCache commentCache;
	private CategoryCache categoryCache;
	private ReferenceCache referenceCache;
	private AttachmentCache attachmentCache;
	private IndexCache indexCache;
	private IndexListCache indexListCache;
	private TagCache tagCache;
	private DefinitionCache definitionCache;
	private InstanceCache instanceCache;
	private EntryCache entryCache;
	private ValueCache valueCache;
	private PropertyValueCache propertyValueCache;
	private UsabilityTypeCache usabilityTypeCache;
	private UserCache userCache;
	private ReviewCache reviewCache;
	private DistributionCache distributionCache;
	private DistributionArgumentCache distributionArgumentCache;
	private DistributionNameCache distributionNameCache;

	/**
	 * Kept so that reconnect() and getConnection() can reopen a connection with the same settings
	 * after a drop.
	 */
	private String url;
	private String user;
	private String password;

	/**
	 * Order matters: read() calls register(), which adds to caches, so the set must exist first.
	 * The id pool is also set up before any cache exists.
	 */
	private BelbezoDatabase() {
		idPoolInstance = new IdPool();
		caches = new HashSet<AbstractDatabaseCache>();
		read();
		changeSupport = new ChangeSupport(this);

	}

	/**
	 * reconnect() moves through CONNECTING to CONNECTED or DISCONNECTED, and disconnect() moves
	 * through DISCONNECTING to DISCONNECTED.
	 */
	enum State {
		CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED
	};

	/**
	 * The state is DISCONNECTED until reconnect() opens a valid connection.
	 */
	private State state = State.DISCONNECTED;
	/**
	 * Holds every cache passed to register(), across all calls to read(); clearCaches() walks this
	 * set.
	 */
	private Set<AbstractDatabaseCache> caches;

	/**
	 * Takes url, user and password from the application preferences via readPreferences().
	 */
	public synchronized void connect() throws SQLException {
		Properties props = readPreferences();
		connect(props.getProperty("url"), props.getProperty("user"),
				props.getProperty("password"));
	}

	/**
	 * The credentials are stored before the attempt, so they stay in place even if reconnect()
	 * throws, and a later getConnection() will retry with them.
	 */
	public synchronized void connect(String url, String user, String password)
			throws SQLException {
		this.url = url;
		this.user = user;
		this.password = password;
		reconnect();
	}

	/**
	 * Copies the three database preferences into a Properties object under the keys that connect()
	 * reads back: url, user and password.
	 */
	public Properties readPreferences() {
		String url = Resources.getStringPreference("db.url");
		String user = Resources.getStringPreference("db.server.username");
		String password = Resources.getStringPreference("db.server.password");
		Properties props = new Properties();
		props.put("url", url);
		props.put("user", user);
		props.put("password", password);
		return props;
	}

	/**
	 * The pool's generateId() is synchronized, so ids are unique within this process. Uniqueness
	 * across processes depends on the stored procedure handing out ranges that do not overlap.
	 */
	public int generateId() throws SQLException {
		return idPoolInstance.generateId();
	}

	/**
	 * Delegates to the three-argument test with fixed credentials.
	 */
	public synchronized static boolean test(String url)
			throws SQLException, ClassNotFoundException {
		return test(url, "user", "<password>");
	}

	/**
	 * Opens a throwaway connection just to check the URL and credentials, and always closes it in
	 * finally. isValid(0) means the check has no timeout. A connection that cannot be opened
	 * throws SQLException instead of returning false.
	 */
	public synchronized static boolean test(String url, String user,
			String pass) throws ClassNotFoundException, SQLException {
		Connection con = null;
		try {
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
			con = DriverManager.getConnection(url, user, pass);
			if (con == null || !con.isValid(0)) {
				return false;
			}
			return true;
		} finally {
			if (con != null) {
				con.close();
			}
		}
	}

	/**
	 * Drops any live connection first, then opens a new one with the stored credentials. A missing
	 * driver class is only printed here; the getConnection call that follows then fails on its
	 * own. If getConnection throws, the state stays CONNECTING and read() is not reached.
	 */
	public synchronized void reconnect() throws SQLException {
		if (isConnected())
			disconnect();
		setState(State.CONNECTING);
		System.out.println("Connecting to database...");
		try {
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		con = DriverManager.getConnection(url, user, password);
		if (con == null || !con.isValid(0))
			setState(State.DISCONNECTED);
		else
			setState(State.CONNECTED);
		// Runs even when the new connection turned out invalid, so every cache is rebuilt on each
		// reconnect attempt that gets this far.
		read();
		System.out.println("Done.");
	}

	/**
	 * Listeners are notified only on a real change. For example, disconnect() while already
	 * DISCONNECTED fires twice: once for DISCONNECTING and once for DISCONNECTED.
	 */
	private void setState(State newState) {
		if (state != newState) {
			state = newState;
			fireChangeEvent();
		}
	}

	private void fireChangeEvent() {
		changeSupport.fireStateChange();
	}

	public void addChangeListener(ChangeListener listener) {
		changeSupport.addChangeListener(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		changeSupport.removeChangeListener(listener);
	}

	public State getState() {
		return state;
	}

	/**
	 * Creates one new instance of each cache type, binds it to this database and stores it in its
	 * field. Synchronized so that a concurrent reconnect cannot interleave with the field
	 * assignments.
	 */
	public synchronized void read() {
		valueTypeCache = register(new ValueTypeCache());
		propertyTypeCache = register(new PropertyTypeCache());
		collectionCache = register(new CollectionCache());
		eventTypeCache = register(new EventTypeCache());
		roleCache = register(new RoleCache());
		usabilityTypeCache= register(new UsabilityTypeCache());
		distributionNameCache= register(new DistributionNameCache());
		distributionArgumentCache= register(new DistributionArgumentCache());
		distributionCache = register(new DistributionCache());
		projectCache = register(new ProjectCache());
		unitCache = register(new UnitCache());
		indexCache = register(new IndexCache());
		indexListCache = register(new IndexListCache());
		tagCache = register(new TagCache());
		categoryCache = register(new CategoryCache());
		definitionCache = register(new DefinitionCache());
		instanceCache = register(new InstanceCache());
		entryCache = register(new EntryCache());
		valueCache = register(new ValueCache());
		propertyValueCache = register(new PropertyValueCache());
		historyCache = register(new HistoryCache());
		userCache = register(new UserCache());
		reviewCache = register(new ReviewCache());
		commentCache = register(new CommentCache());
		referenceCache = register(new ReferenceCache());
		attachmentCache = register(new AttachmentCache());
	}

	/**
	 * Ties the cache to this database and records it for clearCaches(). It returns the same object
	 * with its concrete type, so each field assignment in read() needs no cast.
	 */
	private <T extends AbstractDatabaseCache<?>> T register(T cache) {
		cache.setDatabase(this);
		caches.add(cache);
		return cache;
	}

	public synchronized void store() {
	}

	private AbstractDatabaseCache<?> readCache(String fileName)
			throws FileNotFoundException, IOException, ClassNotFoundException {
		File file = new File(Resources.getApplicationDir() + "/cache", fileName);
		AbstractDatabaseCache<?> cache = null;
		ObjectInputStream ois = null;
		try {

			ois = new ObjectInputStream(new BufferedInputStream(
					new FileInputStream(file)));
			cache = (AbstractDatabaseCache<?>) ois.readObject();
		} catch (Exception e) {
			System.out.println("Failed to read cache " + fileName + " "
					+ e.getMessage());
		} finally {
			if (ois != null)
				ois.close();
		}
		return cache;
	}

	private void storeCache(String fileName, AbstractDatabaseCache<?> cache)
			throws FileNotFoundException, IOException, ClassNotFoundException {
		File file = new File(Resources.getApplicationDir() + "/cache", fileName);
		if (!file.getParentFile().exists())
			file.getParentFile().mkdirs();
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new BufferedOutputStream(
					new FileOutputStream(file)));
			oos.writeObject(cache);
		} finally {
			if (oos != null)
				oos.close();
		}

	}

	/**
	 * The connection is closed only when isConnected() holds, and listeners see DISCONNECTING and
	 * then DISCONNECTED.
	 */
	public synchronized void disconnect() throws SQLException {
		setState(State.DISCONNECTING);
		if (isConnected())
			con.close();
		setState(State.DISCONNECTED);
	}

	/**
	 * Needs all three: a non-null connection, the CONNECTED state and a passing isValid(0) check.
	 * An SQLException from the check counts as not connected instead of propagating.
	 */
	public boolean isConnected() {
		try {
			return con != null && state == State.CONNECTED && con.isValid(0);
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Memo table from distribution metadata to its generated name. It is created on first use and
	 * relies on the equals and hashCode of FunctionDistributionMetadata.
	 */
	private HashMap<FunctionDistributionMetadata, String> metadataToDistributionName;

	/**
	 * The first call for a given metadata value builds the name with DatabaseUtil and stores it;
	 * later calls with an equal value return the stored String without rebuilding it.
	 */
	public String createDistributionName(FunctionDistributionMetadata metadata) {
		if (metadataToDistributionName == null) {
			metadataToDistributionName = new HashMap<FunctionDistributionMetadata, String>();
		}
		String name = metadataToDistributionName.get(metadata);
		if (name == null) {
			name = DatabaseUtil.createDistributionName(metadata);
			metadataToDistributionName.put(metadata, name);
		}
		return name;
	}

	
	/**
	 * Maps the stored integer codes 0, 1 and 2 to NONE, SUBSET and MAPPED. Any other code gives
	 * null, which callers must handle.
	 */
	static public DatabaseIndexList.IndexListType getIndexListType(int typeId) {
		switch (typeId) {
		case 0:
			return DatabaseIndexList.IndexListType.NONE;
		case 1:
			return DatabaseIndexList.IndexListType.SUBSET;
		case 2:
			return DatabaseIndexList.IndexListType.MAPPED;
		default:
			return null;
		}
	}

	/**
	 * Reconnects on demand with the last stored credentials whenever the current connection is
	 * missing, closed or not in the CONNECTED state. Because reconnect() calls read(), this can
	 * also replace every cache.
	 */
	public synchronized Connection getConnection() throws SQLException {
		if (!isConnected())
			reconnect();
		return con;
	}

	/**
	 * The getters below return whichever cache instance the latest read() created.
	 */
	public ProjectCache getProjectCache() {
		return projectCache;
	}

	public UnitCache getUnitCache() {
		return unitCache;
	}

	public IndexCache getIndexCache() {
		return indexCache;
	}

	public IndexListCache getIndexListCache() {
		return indexListCache;
	}

	public TagCache getTagCache() {
		return tagCache;
	}

	public CategoryCache getCategoryCache() {
		return categoryCache;
	}

	public DefinitionCache getDefinitionCache() {
		return definitionCache;
	}

	public InstanceCache getInstanceCache() {
		return instanceCache;
	}

	public DistributionCache getDistributionCache() {
		return distributionCache;
	}

	public DistributionNameCache getDistributionNameCache() {
		return distributionNameCache;
	}

	public ValueTypeCache getValueTypeCache() {
		return valueTypeCache;
	}

	public PropertyTypeCache getPropertyTypeCache() {
		return propertyTypeCache;
	}

	public EventTypeCache getEventTypeCache() {
		return eventTypeCache;
	}

	public HistoryCache getHistoryCache() {
		return historyCache;
	}

	public CommentCache getCommentCache() {
		return commentCache;
	}

	public ReferenceCache getReferenceCache() {
		return referenceCache;
	}

	public AttachmentCache getAttachmentCache() {
		return attachmentCache;
	}

	public PropertyValueCache getPropertyValueCache() {
		return propertyValueCache;
	}

	public CollectionCache getCollectionCache() {
		return collectionCache;
	}

	public RoleCache getRoleCache() {
		return roleCache;
	}

	public UserCache getUserCache() {
		return userCache;
	}

	public ReviewCache getReviewCache() {
		return reviewCache;
	}

	public UsabilityTypeCache getUsabilityTypeCache() {
		return usabilityTypeCache;
	}
	
	public DistributionArgumentCache getDistributionArgumentCache() {
		return distributionArgumentCache;
	}
	
	public EntryCache getEntryCache() {
		return entryCache;
	}
	
	public ValueCache getValueCache() {
		return valueCache;
	}
	
	/**
	 * Asks every cache registered since construction to clear itself, in the set's iteration
	 * order, which is unspecified.
	 */
	public void clearCaches() {
		for(AbstractDatabaseCache<?> cache:caches){
			cache.clearCache();
		}
	}

	/**
	 * The methods from here on forward to the cache field that owns each entity type; the SQL and
	 * the validation live in those caches.
	 */
	public DatabaseValueType addValueType(String name, Class<?> clazz, String description) throws SQLException {
		return valueTypeCache.add(name, clazz, description);
	}

	public DatabaseDefinition addDefinition(DatabaseUser user, DatabaseProject project, String name, DatabaseUnit unit, List<DatabaseIndexList> list, Map<String, Object> values) throws SQLException {
		return definitionCache.add(user, project, name, unit, list, values);
	}

	public DatabaseProject addProject(String name, String description) throws SQLException {
		return projectCache.add(name, description);
	}

	/**
	 * Delegates clearing the project's data to projectCache; what is removed is decided there.
	 */
	public void clearProject(DatabaseProject project) throws SQLException {
		projectCache.clear(project);
	}

	public void updateDefinition(DatabaseDefinition definition,	DatabaseUser user, String name, DatabaseUnit unit, List<DatabaseIndexList> list, Map<String, Object> map) throws SQLException {
		definitionCache.update(definition, user, name, unit, list, map);
	}

	public AbstractDatabaseIterator<DatabaseTag> getTags(Set<DatabaseTag> tags) throws SQLException {
		return tagCache.search(tags);
	}

	public DatabaseTag addTag(DatabaseProject project, String tag) throws SQLException {
		return tagCache.add(project, tag);
	}
	
	public DatabaseCategory addCategory(DatabaseProject project, String name, String description) throws SQLException {
		return categoryCache.add(project, name, description);
	}

	public DatabaseUnit addUnit(DatabaseProject project, String name) throws SQLException {
		return unitCache.add(project, name);
	}

	public DatabaseInstance addInstance(DatabaseDefinition definition,GUID guid, List<DatabaseTag> tags, DatabaseUser user) throws SQLException {
		return instanceCache.add(definition, guid, tags, user);
	}
	
	public void updateInstance(DatabaseInstance instance, List<DatabaseTag> tags) throws SQLException {
		instanceCache.update(instance, tags);
	}

	public void deleteInstance(DatabaseUser user, DatabaseInstance instance) throws SQLException {
		instanceCache.delete(user, instance);
	}

	public void deleteDefinition(DatabaseUser currentUser,	DatabaseDefinition definition) throws SQLException {
		definitionCache.delete(currentUser, definition);
	}

	public void updateEntry(DatabaseEntry entry, DatabaseDistribution distribution, Map<DatabaseValueType, DatabaseValue> values) throws SQLException {
		entryCache.updateEntry(entry, distribution, values);
	}


	public DatabaseIndex createIndex(DatabaseProject project, String name) throws SQLException {
		return indexCache.add(project, name);
	}

	/**
	 * Two steps: create the index in the list's project, then link it to the list by id. The first
	 * step is not undone here if the second throws.
	 */
	public DatabaseIndex addIndex(DatabaseIndexList list, String name) throws SQLException {
		DatabaseIndex index = createIndex(list.getProject(), name);
		indexListCache.add(list.getId(), index);
		return index;
	}

	public DatabaseIndexList addIndexList(DatabaseProject project, String name, DatabaseIndexList.IndexListType type, DatabaseIndexList parent, String description, List<DatabaseIndex> indices) throws SQLException {
		return indexListCache.add( project,  name,  type, parent,  description,  indices);
	}

	public void updateIndexList(DatabaseIndexList indexList, List<DatabaseIndex> indices) throws SQLException  {
		indexListCache.update(indexList, indices);
	}

	public void deleteIndexList(DatabaseUser currentUser, DatabaseIndexList indexList) throws SQLException  {
		indexListCache.delete(currentUser, indexList);
	}

	/**
	 * A null instance short-circuits to an immutable empty list without touching the cache.
	 */
	public List<DatabaseValueType> getValueTypes(DatabaseInstance instance) throws SQLException {
		if(instance==null) return Collections.emptyList();
		return instanceCache.getValueTypes(instance);
	}

	public ClosableIterator<List<DatabaseEntry>> iterateEntries(DatabaseInstance instance) throws SQLException {
		return entryCache.iterateEntries(instance);
	}

	public AbstractDatabaseIterator<DatabaseInstance> searchInstances(DatabaseProject project, InstanceSearchCriteria criteria) throws SQLException {
		return instanceCache.search(project, criteria);
	}

	/**
	 * The project must be non-null, because its id is read before the cache is called.
	 */
	public AbstractDatabaseIterator<DatabaseHistory> searchHistory(DatabaseProject databaseProject) throws SQLException {
		return historyCache.iterateByProject(databaseProject.getId());
	}

	/*
	 * REVISION
	 */

	public ClosableIterator<DatabaseReview> searchReviews(DatabaseInstance instance) throws SQLException {
		return reviewCache.search(instance);
		
	}



	/**
	 * The last flag is passed through to the cache unchanged along with the other account fields.
	 */
	public DatabaseUser addUser(String login, String pass, String name, String organisation, String email, boolean god) throws SQLException {
		DatabaseUser user = userCache.add(login, pass, name, organisation, email, god);
		return user;
	}

	/**
	 * Looks the user up by login and password together; what comes back on no match is decided by
	 * userCache.
	 */
	public DatabaseUser getUser(String login, String pass) throws SQLException {
		DatabaseUser user = userCache.getByNameAndPassword(login, pass);
		return user;
	}

	/**
	 * Goes through projectCache, whereas setRole() below goes through userCache and first checks
	 * whether a role already exists.
	 */
	public void addUserToProject(DatabaseUser	user, DatabaseProject project, DatabaseRole role) throws SQLException {
		projectCache.addUserToProject(user, project, role);
	}
	

	public DatabaseRole getRole(DatabaseUser user, DatabaseProject project) throws SQLException {
		return userCache.getUserRole(user, project);
	}

	/**
	 * The get methods return collections from the cache, while the search and iterate forms return
	 * iterators; for example, searchDefinitionsForProject() calls iterateByProject().
	 */
	public Collection<DatabaseDefinition> getDefinitionsForProject(int id) throws SQLException {
		return definitionCache.getByProject(id);
	}

	public AbstractDatabaseIterator<DatabaseDefinition> searchDefinitionsForProject(int id) throws SQLException {
		return definitionCache.iterateByProject(id);
	}
	public Collection<DatabaseIndexList> getIndexListsForProject(int id)  throws SQLException {
		return indexListCache.getByProject(id);
	}

	public Collection<DatabaseTag> getTagsForProject(int id) throws SQLException {
		return tagCache.getByProject(id);
	}

	public Collection<DatabaseCategory> getCategoriesForProject(int id) throws SQLException {
		return categoryCache.getByProject(id);
	}

	public Collection<DatabaseUnit> getUnitsForProject(int id) throws SQLException {
		return unitCache.getByProject(id);
	}

	public Collection<DatabaseUser> getReviewersForProject(int id) throws SQLException {
		return userCache.getReviewers(id);
	}

	/**
	 * Finds the entry of an instance addressed by one index per dimension; createEntryFor() adds a
	 * new one for the same key.
	 */
	public DatabaseEntry getEntryFor(DatabaseInstance instance, DatabaseIndex[] indices) throws SQLException {
		return getEntryCache().getByInstanceAndIndices(instance, indices);
	}

	public DatabaseEntry createEntryFor(DatabaseInstance instance, DatabaseIndex[] indices) throws SQLException {
		DatabaseEntry entry = getEntryCache().add(instance, indices);
		return entry;
	}
	
	public Map<DefaultValueContainer.IndexKey, DatabaseEntry> createEntriesFor(DatabaseInstance instance) throws SQLException {
		return getEntryCache().createEntriesFor(instance);
	}

	/**
	 * Unlike its neighbours, this does not declare SQLException; a distribution is identified by
	 * name plus version.
	 */
	public DatabaseDistribution getDistribution(String name, int version) {
		return getDistributionCache().getByNameAndVersion(name, version);
	}

	/**
	 * Same call as createComment(), but declared to throw Exception.
	 */
	public DatabaseComment addComment(DatabaseProject project, AbstractDatabaseObject object, String text, DatabaseUser user) throws Exception {
		DatabaseComment comment = commentCache.add(project, object, text, user);
		return comment;
	}
	
	public void updateComment(DatabaseComment comment, String text, DatabaseUser reviewer) throws Exception {
		commentCache.update(comment, text);
	}
	
	public void removeComment(AbstractDatabaseObject review,DatabaseComment comment, DatabaseUser reviewer) throws Exception {
		commentCache.remove(review, comment);
	}

	/**
	 * Processes the instances in array order. Each one is first marked UNDER_REVISION and then
	 * gets a review assigned to the reviewer. The list returned holds the reviews in the same
	 * order as the instances. If a step throws, the instances handled before it keep their
	 * changes.
	 */
	public List<DatabaseReview> sendToRevision(DatabaseInstance[] instances, DatabaseUser currentUser, DatabaseUser reviewer) throws Exception {
		List<DatabaseReview> reviews = new ArrayList<DatabaseReview>();
		for(DatabaseInstance instance:instances){
			getInstanceCache().setUsabilityStatus(DatabaseUsabilityType.UNDER_REVISION,instance,currentUser);
			reviews.add(getReviewCache().add(instance, reviewer));
		}
		return reviews;
	}

	public DatabaseReview getCurrentReview(DatabaseInstance instance) throws SQLException {
		return getReviewCache().getCurrentReview(instance);
	}

	/**
	 * Every review in the array is updated with the same approve flag.
	 */
	public void giveExpertOpinion(DatabaseReview[] reviews, boolean approve) throws Exception {
		for(DatabaseReview review:reviews){
			getReviewCache().updateReview(review, approve);
		}
	}

	/**
	 * The instance is read from the review before the review is closed. The instance is then
	 * marked RETURNED_FROM_REVISION on behalf of currentUser.
	 */
	public void returnFromRevision(DatabaseReview[] reviews,DatabaseUser currentUser) throws Exception {
		for(DatabaseReview review:reviews){
			DatabaseInstance instance = review.getInstance();
			getReviewCache().closeReview(review);
			getInstanceCache().setUsabilityStatus(DatabaseUsabilityType.RETURNED_FROM_REVISION,instance,currentUser);
		}
	}

	

	/**
	 * accept, reject and draft differ only in the usability status they set, one instance at a
	 * time, recording currentUser as the actor.
	 */
	public void accept(DatabaseInstance[] instances, DatabaseUser currentUser) throws Exception {
		for(DatabaseInstance instance:instances){
			getInstanceCache().setUsabilityStatus(DatabaseUsabilityType.ACCEPTED,instance,currentUser);
		}
	}
	
	public void reject(DatabaseInstance[] instances, DatabaseUser currentUser) throws Exception {
		for(DatabaseInstance instance:instances){
			getInstanceCache().setUsabilityStatus(DatabaseUsabilityType.REJECTED,instance,currentUser);
		}
	}

	public void draft(DatabaseInstance[] instances,DatabaseUser currentUser) throws Exception  {
		for(DatabaseInstance instance:instances){
			getInstanceCache().setUsabilityStatus(DatabaseUsabilityType.DRAFT,instance,currentUser);
		}
	}

	public List<DatabaseComment> getComments(
			List<Integer> commentIds) throws SQLException {
		return commentCache.getComments(commentIds);
	}

	/**
	 * Returns up to n of the project's most recent comments, as selected by commentCache.
	 */
	public List<DatabaseComment> getLatestComments(DatabaseProject project, int n) throws SQLException {
		return commentCache.getLatestComments(project,n);
	}

	public DatabaseComment createComment(DatabaseProject project, AbstractDatabaseObject object, String text, DatabaseUser user) throws SQLException {
		return commentCache.add(project, object, text, user);
	}
	

	/**
	 * Same cache call as the three-argument removeComment(), but declared to throw SQLException
	 * instead of Exception.
	 */
	public void removeComment(AbstractDatabaseObject object,DatabaseComment comment) throws SQLException {
		commentCache.remove(object,comment);
	}
	
	public List<DatabaseComment> getComments(DatabaseProject currentProject)  throws SQLException {
		return commentCache.getByProject(currentProject.getId());
	}

	public List<DatabaseReference> getReferences(int id) throws SQLException {
		return referenceCache.getByProject(id);
	}

	public List<DatabaseReference> getReferences(
			List<Integer> refIds) throws SQLException {
		return referenceCache.getReferences(refIds);
	}

	public DatabaseReference createReference(DatabaseProject project,
			String name, String description) throws SQLException {
		return referenceCache.add(project, name, description);
	}

	public void updateReference(DatabaseReference reference, String name,
			String description) throws SQLException {
		referenceCache.update(reference, name, description);
	}

	public void deleteReference(DatabaseReference reference) throws SQLException {
		referenceCache.delete(reference);
	}

	/**
	 * The replace semantics are decided by referenceCache, which also receives the acting user.
	 */
	public void setReferences(AbstractDatabaseObject object,
			List<DatabaseReference> references, DatabaseUser currentUser)
			throws SQLException {
		referenceCache.setReferencesForObject(object, references, currentUser);
	}

	public List<DatabaseAttachment> getAttachments(
			List<Integer> attachmentIds) throws SQLException {
		return attachmentCache.getAttachments(attachmentIds);
	} 

	public DatabaseAttachment createAttachment(
				DatabaseProject project, String fileName,
				String description, File file) throws SQLException, FileNotFoundException {
		return attachmentCache.add(project, fileName, description, file);
	}

	public void setAttachments(AbstractDatabaseObject object,
			List<DatabaseAttachment> attachments, DatabaseUser currentUser) throws SQLException {
		attachmentCache.setAttachmentsForObject(object, attachments, currentUser);
	}

	/**
	 * The attachment's file content is written into fos; the caller opens the stream and also
	 * closes it.
	 */
	public void readAttachment(DatabaseAttachment attachment, FileOutputStream fos) throws SQLException, IOException {
		attachmentCache.readFile(attachment, fos);
	}

	/**
	 * Fills four kinds of data on a single object: comment ids, reference ids, attachment ids and
	 * property values keyed by name. Each is fetched from its own cache and stored on the object
	 * before the next is read.
	 */
	public void readInformation(AbstractDatabaseObject entry)
			throws SQLException {
		List<Integer> commentIds = BelbezoDatabase.getDatabase()
				.getCommentCache().getCommentIdsForObject(entry);
		entry.setCommentIds(commentIds);
		List<Integer> refIds = BelbezoDatabase.getDatabase()
				.getReferenceCache().getReferenceIdsForObject(entry);
		entry.setReferenceIds(refIds);

		List<Integer> attachmentIds = BelbezoDatabase.getDatabase()
				.getAttachmentCache().getAttachmentIdsForObject(entry);
		entry.setAttachmentIds(attachmentIds);
		Map<String, DatabasePropertyValue> propertyValues = BelbezoDatabase
				.getDatabase().getPropertyValueCache()
				.getPropertyValuesForObject(entry);
		entry.setPropertyValues(propertyValues);
	}
	
	/**
	 * The batch form hands the whole list to each cache in turn, and the caches set the data on
	 * each object themselves; nothing is returned.
	 */
	public void readInformation(List<? extends AbstractDatabaseObject> entries)
			throws SQLException {
		BelbezoDatabase.getDatabase().getCommentCache()
				.readCommentIdsForObjects(entries);
		BelbezoDatabase.getDatabase().getReferenceCache()
				.readReferenceIdsForObjects(entries);
		BelbezoDatabase.getDatabase().getAttachmentCache()
				.readAttachmentIdsForObjects(entries);
		BelbezoDatabase.getDatabase().getPropertyValueCache()
				.readPropertyValuesForObjects(entries);
	}

	/**
	 * Stores one typed value on an entry and returns the new database object.
	 */
	public DatabaseValue addValue(DatabaseEntry editedObject,
			DatabaseValueType type, Object value) throws SQLException {
		return valueCache.add(editedObject, type, value);
	}

	/**
	 * Chooses among three cases. A null role removes any role the user has in the project; with no
	 * current role the given one is added; otherwise the existing role is replaced. For example,
	 * setRole(u, p, null) only calls removeRole(u, p).
	 */
	public void setRole(DatabaseUser user, DatabaseProject project, DatabaseRole role) throws SQLException {
		if(role ==null){
			userCache.removeRole(user, project);
		}else if (userCache.getUserRole(user, project) ==null){
			userCache.addRole(user, project, role);
		}else{
			userCache.setRole(user, project, role);
		}
	}

	/**
	 * Creates a property value for the given type and returns it; setPropertyValues() then
	 * attaches values to an object.
	 */
	public DatabasePropertyValue createPropertyValue(DatabasePropertyType type,
			Object value) throws SQLException {
		return propertyValueCache.add(type, value);
	}

	public List<DatabasePropertyValue> getPropertyValues(
		List<Integer> valueIds) throws SQLException {
		return propertyValueCache.getPropertyValues(valueIds);
	}

	public void setPropertyValues(AbstractDatabaseObject editedObject,
			Collection<DatabasePropertyValue> values, DatabaseUser currentUser) throws SQLException {
		propertyValueCache.setPropertiesForObject(editedObject,values, currentUser);
	}

	/**
	 * The parameters are passed on in a different order: name comes before clazz in the cache
	 * call.
	 */
	public DatabasePropertyType addPropertyType(DatabaseProject project,Class<?> clazz, String name, String description) throws SQLException {
		return propertyTypeCache.add(project, name, clazz, description);
	}

	public Collection<DatabasePropertyType> getPropertyTypesForProject(int id)  throws SQLException {
		return propertyTypeCache.getByProject(id);
	}

	/**
	 * Only the project's id is passed to the cache, so the project must be non-null.
	 */
	public List<DatabaseUser> getUsers(DatabaseProject currentProject) throws SQLException {
		return userCache.getByProject(currentProject.getId());
	}
}
