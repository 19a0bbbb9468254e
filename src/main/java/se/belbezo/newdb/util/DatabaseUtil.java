/*
 * Static helpers around the database model. Distribution metadata from the parser is turned into
 * database distributions and arguments, which are cached in static maps that a static initializer
 * fills when the class loads. The copy methods move an instance from one model to another,
 * together with its definition, index lists, tags, entries, values, comments, references and
 * property values; each object is resolved by name in the target and created there when missing.
 * The remaining groups check role and draft rules, mix an entry with the entries stored at its
 * default indices, format comments, references and distribution strings, and run id-based selects
 * in batches of fixed sizes.
 */
package se.belbezo.newdb.util;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.domain.common.ISymbol;
import se.belbezo.facilialib.domain.validation.ValidationResult;
import se.belbezo.facilialib.domain.validation.ValidationUtil;
import se.belbezo.facilialib.gui.util.IProgressSupport;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.facilialib.util.ArrayUtil;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.facilialib.util.DefaultProgressSupport;
import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.math.common.DistributionParser;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.common.PropertyInfo;
import se.belbezo.math.stat.samp.AbstractDistribution;
import se.belbezo.math.stat.samp.IDistribution;
import se.belbezo.newdb.domain.AbstractDatabaseObject;
import se.belbezo.newdb.domain.DatabaseCategory;
import se.belbezo.newdb.domain.DatabaseCollection;
import se.belbezo.newdb.domain.DatabaseComment;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseDistribution;
import se.belbezo.newdb.domain.DatabaseDistributionArgument;
import se.belbezo.newdb.domain.DatabaseDistributionName;
import se.belbezo.newdb.domain.DatabaseEntry;
import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabasePropertyType;
import se.belbezo.newdb.domain.DatabasePropertyValue;
import se.belbezo.newdb.domain.DatabaseReference;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DatabaseTag;
import se.belbezo.newdb.domain.DatabaseUnit;
import se.belbezo.newdb.domain.DatabaseUsabilityType;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.domain.DatabaseValue;
import se.belbezo.newdb.domain.DatabaseValueType;
import se.belbezo.newdb.domain.IDatabaseModel;
import se.belbezo.newdb.domain.excel.ExcelDatabaseIO;
import se.belbezo.newdb.domain.excel.ExcelDatabaseLogEntry;
import se.belbezo.newdb.domain.excel.ExcelDatabaseModel;
import se.belbezo.newdb.domain.excel.ExcelException;
import se.belbezo.newdb.domain.sql.AbstractDatabaseTableCache;
import se.belbezo.newdb.domain.sql.BelbezoDatabase;
import se.belbezo.newdb.domain.sql.SQLConsumer;

/**
 * Utility operations for the database model.
 */
public class DatabaseUtil
{
	/** The type */
	public static final PropertyInfo<String> TYPE = new PropertyInfo<String>( "type", "Type", String.class, "The type" );

	/** All known distributions */
	private static Map<FunctionDistributionMetadata, DatabaseDistribution> distributions = new HashMap<FunctionDistributionMetadata, DatabaseDistribution>();

	/** All known distribution arguments */
	private static Map<FunctionParameterMetadata<?>, DatabaseDistributionArgument> distributionArguments = new IdentityHashMap<FunctionParameterMetadata<?>, DatabaseDistributionArgument>();

	/** All known distribution arguments by name */
	private static Map<String, DatabaseDistributionArgument> distributionArgumentsByName = new HashMap<String, DatabaseDistributionArgument>();

	/**
	 * Static initializers run in textual order, so the three cache maps declared above already
	 * exist when this block fills them. It registers a distribution, with its arguments, for every
	 * metadata the parser reports, so name lookups work before any other call.
	 */
	static
	{
		for( FunctionDistributionMetadata metadata: DistributionParser.getInstance().getAvailableMetadata() )
		{
			createDistribution( metadata );
		}
	}

	/** Compares tags by name */
	public static final Comparator<? super DatabaseTag> TAG_NAME_COMPARATOR = new Comparator<DatabaseTag>()
	{
		@Override
		public int compare( DatabaseTag first, DatabaseTag second )
		{
			// Orders tags by String.compareTo on their names, so the ordering is case sensitive
			// and a null name fails with NullPointerException.
			return first.getName().compareTo( second.getName() );
		}
	};

	/**
	 * Gets the distribution argument with the specified name.
	 * @param name The name of the distribution argument
	 * @return
	 */
	public static DatabaseValueType getDistributionArgument( String name )
	{
		// Returns null for an unknown name. The map is filled by createDistributionArgument and
		// keyed by parameter name, so when two parameters share a name, the argument registered
		// later is the one found.
		return distributionArgumentsByName.get( name );
	}

	/**
	 * Ranks instances by how well their tags match those of a reference instance: 100 for each
	 * reference tag the candidate also has, plus the reference tag count minus the candidate tag
	 * count. Example with reference tags [x, y]: a candidate with [x] ranks 100 + 1 = 101, one
	 * with [x, y, z] ranks 200 - 1 = 199, and one with no tags ranks 0 + 2 = 2. compare returns
	 * the difference, so ascending sorts put the weakest matches first.
	 */
	static class DatabaseMatchTagComparator implements Comparator<DatabaseInstance>
	{
		List<String> tags;
		public DatabaseMatchTagComparator( DatabaseInstance instance )
		{
			// The reference tag names are captured once here, so later tag changes on the
			// reference instance do not affect this comparator.
			tags = DatabaseUtil.getNames( instance.getTags() );
		}

		@Override
		public int compare( DatabaseInstance a, DatabaseInstance b )
		{
			int aRank = getRank( a );
			int bRank = getRank( b );
			return aRank - bRank;
		}

		private int getRank( DatabaseInstance instance )
		{
			List<String> aTags = DatabaseUtil.getNames( instance.getTags() );
			int matchesRanking = 0;
			for( String tag: tags )
			{
				if( aTags.contains( tag ) )
				{
					matchesRanking += 100;
				}
			}
			// This term is negative when the candidate has more tags than the reference, so among
			// candidates with equal matches, the one carrying extra tags ranks lower.
			int numberOfTagsRanking = tags.size() - aTags.size();
			return matchesRanking + numberOfTagsRanking;
		}
	}

	public static final double NAN = 2.2250738585072014E-308;
	/**
	 * These are the largest finite magnitudes of double, not the IEEE infinities, so arithmetic
	 * and comparisons on them behave as on ordinary numbers.
	 */
	public static final double NEGATIVE_INFINITY = -Double.MAX_VALUE;
	public static final double POSITIVE_INFINITY = Double.MAX_VALUE;

	/**
	 * A valid name starts with an English letter and continues with English letters, digits or
	 * underscores. Examples: "a_1" and "Ab2" pass, while "_a", "1a", "a-b", the empty string and
	 * null fail.
	 */
	public static final boolean isValidDatabaseName( String name )
	{
		if( name == null || name.length() == 0 )
		{
			return false;
		}
		if( !StringUtil.isEnglishLetter( name.charAt( 0 ) ) )
		{
			return false;
		}
		for( int i = 1; i < name.length(); i++ )
		{
			char c = name.charAt( i );
			if( c == '_' )
			{
				// OK
			}
			else if( !StringUtil.isEnglishLetter( c ) && !StringUtil.isNumber( c ) )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Linear scan by id that returns the first position whose object has the id, or -1 when none
	 * does.
	 */
	public static int indexOf( List<? extends AbstractDatabaseObject> parameters, int id )
	{
		for( int i = 0; i < parameters.size(); i++ )
		{
			if( parameters.get( i ).getId() == id )
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * The position counted here follows the set's iteration order, so it is only meaningful for
	 * sets with a defined order; returns -1 when the id is absent.
	 */
	public static int indexOf( Set<? extends AbstractDatabaseObject> parameters, int id )
	{
		int i = 0;
		for( AbstractDatabaseObject object: parameters )
		{
			if( object.getId() == id )
			{
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * Ids come back in array order, one per element; a null element fails with
	 * NullPointerException.
	 */
	public static int[] getIds( AbstractDatabaseObject[] objects )
	{
		int[] ids = new int[objects.length];
		for( int i = 0; i < objects.length; i++ )
		{
			ids[i] = objects[i].getId();
		}
		return ids;
	}

	/**
	 * Gets all the ids from the objects
	 * @param objects
	 * @return
	 */
	public static List<Integer> getIds( List<? extends AbstractDatabaseObject> objects )
	{
		return objects.stream().map( v->v.getId() ).collect( Collectors.toList() );
	}

	/**
	 * Gets all the ids from the objects
	 * @param objects
	 * @return
	 */
	public static Set<Integer> getIds( Set<? extends AbstractDatabaseObject> objects )
	{
		// Collecting into a set collapses objects that share an id.
		return objects.stream().map( v->v.getId() ).collect( Collectors.toSet() );
	}

	/**
	 * Names are returned in tag order, with duplicates kept.
	 */
	public static List<String> getNames( List<DatabaseTag> tags )
	{
		List<String> names = new ArrayList<>();
		for( DatabaseTag o: tags )
		{
			names.add( o.getName() );
		}
		return names;
	}

	public static String createDistributionString( DatabaseEntry entry )
	{
		// With an empty statistics map, no argument falls back to statistics.
		return createDistributionString( entry, Collections.emptyMap() );
	}

	/**
	 * Builds the distribution symbol followed by its arguments in order, separated by commas. An
	 * argument with a value is written as symbol=value, and one without a value as its bare
	 * symbol. Example: symbol N with argument m (value 0.0) and argument s (no value) gives
	 * N(m=0.0,s). Returns null for a null entry or an entry without a distribution.
	 */
	public static String createDistributionString( DatabaseEntry entry, Map<String, Boolean> useStatistics )
	{
		if( entry == null || entry.getDistribution() == null )
		{
			return null;
		}

		StringBuilder buffer = new StringBuilder();
		DatabaseDistribution dist = entry.getDistribution();
		buffer.append( dist.getSymbol() );
		buffer.append( '(' );
		for( Iterator<DatabaseDistributionArgument> i = dist.getArguments().iterator(); i.hasNext(); )
		{
			DatabaseDistributionArgument arg = i.next();
			buffer.append( arg.getSymbol() );
			Object value = entry.getObject( arg );
			// The statistics fallback applies only when the entry has no value of its own and the
			// map marks this argument's name TRUE; a missing map key counts as false.
			if( value == null && Boolean.TRUE.equals( useStatistics.get( arg.getName() ) ) )
			{
				value = entry.getStatistics( arg.getName() );
			}
			if( value != null )
			{
				buffer.append( '=' );
				// The exact class is compared, so only plain DatabaseCollection values are written
				// in the parser's values format from their x values. Any other value, a subclass
				// included, uses toString.
				if( value.getClass() == DatabaseCollection.class )
				{
					DatabaseCollection collection = (DatabaseCollection)value;
					double[] data = ArrayUtil.toDoubleArray( collection.getXValues() );
					buffer.append( DistributionParser.createValuesArgumentString( data ) );
				}
				else
				{
					buffer.append( value.toString() );
				}
			}
			if( i.hasNext() )
			{
				buffer.append( ',' );
			}
		}
		buffer.append( ')' );
		return buffer.toString();
	}

	/**
	 * Produces the group followed by the parameter keys in declaration order; for example, group
	 * Normal with keys m and s gives Normal(m,s). createDistribution uses this string as the name
	 * of the distribution it caches.
	 */
	public static String createDistributionName( FunctionDistributionMetadata metadata )
	{
		StringBuilder buffer = new StringBuilder( metadata.getGroup() );
		buffer.append( "(" );
		for( int i = 0; i < metadata.getNumberOfParameters(); i++ )
		{
			FunctionParameterMetadata<?> param = metadata.getParameterMetadata( i );
			buffer.append( param.getKey() );
			if( i < metadata.getNumberOfParameters() - 1 )
			{
				buffer.append( "," );
			}
		}
		buffer.append( ")" );
		return buffer.toString();
	}

	/**
	 * Returns true for a null or closed statement and false for an open one. If isClosed throws,
	 * the shared database is reconnected and isClosed is asked once more; an exception from that
	 * second call propagates to the caller.
	 */
	public static boolean isClosedOrNull( PreparedStatement stmt ) throws SQLException
	{
		if( stmt != null )
		{
			try
			{
				if( !stmt.isClosed() )
				{
					return false;
				}
			}
			catch( SQLException e )
			{
				BelbezoDatabase.getDatabase().reconnect();
				return stmt.isClosed();
			}
		}
		
		return true;
	}

	public static void printCall( String string ) throws SQLException
	{
	}

	/**
	 * Returns null for a null distribution; otherwise returns the cached database distribution for
	 * its metadata, created on first request. Unlike the other helpers, this is an instance
	 * method.
	 */
	public DatabaseDistribution getDistribution( IDistribution d )
	{
		DatabaseDistribution dist = null;
		if( d != null )
		{
			return createDistribution( d.getMetadata() );
		}
		return dist;
	}

	/**
	 * Get-or-create cache keyed by metadata equality. A new distribution gets id -1, a name from
	 * createDistributionName, the parser's version for the metadata, and one argument per declared
	 * parameter. The two truncation arguments follow, so its argument list is two longer than the
	 * metadata's parameter count.
	 */
	public static DatabaseDistribution createDistribution( FunctionDistributionMetadata metadata )
	{
		DatabaseDistribution dist = distributions.get( metadata );
		if( dist == null )
		{
			String nameString = createDistributionName( metadata );
			DatabaseDistributionName name = new DatabaseDistributionName( -1, nameString );
			int version = DistributionParser.getInstance().getVersion( metadata );
			List<DatabaseDistributionArgument> args = new ArrayList<>();
			for( int i = 0; i < metadata.getNumberOfParameters(); i++ )
			{
				FunctionParameterMetadata<?> param = metadata.getParameterMetadata( i );
				args.add( createDistributionArgument( param ) );
			}

			// Truncation min and max are appended after the declared parameters, so they also come
			// last in createDistributionString output.
			args.add( createDistributionArgument( AbstractDistribution.TR_MIN_METADATA ) );
			args.add( createDistributionArgument( AbstractDistribution.TR_MAX_METADATA ) );
			dist = new DatabaseDistribution( -1, name, version, metadata.getGroup(), metadata.getGroupKey(), metadata.getDescription(), args );
			// Storing the distribution before returning means later calls, including those from
			// the static initializer, reuse this one object for equal metadata.
			distributions.put( metadata, dist );
		}
		return dist;
	}

	/**
	 * Arguments are cached per parameter object by identity, not equality, so two equal but
	 * distinct metadata objects yield two arguments. Each new argument is also recorded by name,
	 * replacing any earlier argument with the same name in that map.
	 */
	public static DatabaseDistributionArgument createDistributionArgument( FunctionParameterMetadata<?> param )
	{
		DatabaseDistributionArgument arg = distributionArguments.get( param );
		if( arg == null )
		{
			Class<?> type = param.getParameterType();
			String paramName = param.getName();
			String symbol = param.getKey();
			String description = param.getDescription();
			arg = new DatabaseDistributionArgument( 1, paramName, type, symbol, description );
			distributionArguments.put( param, arg );
			distributionArgumentsByName.put( param.getName(), arg );
		}
		return arg;
	}

	/**
	 * Reads every id from the first column before any cache lookup, then resolves each id through
	 * the cache in row order. The result set is closed both on the normal path and when reading
	 * fails.
	 */
	public static <T extends AbstractDatabaseObject> List<T> getById( AbstractDatabaseTableCache<T> cache, ResultSet rs ) throws SQLException
	{
		try
		{
			List<Integer> ids = new ArrayList<Integer>();
			while( rs.next() )
			{
				ids.add( rs.getInt( 1 ) );
			}
			rs.close();
			List<T> byId = new ArrayList<>();
			for( Integer id: ids )
			{
				// Whatever the cache returns for an id, null included, is added, so the result has
				// exactly one element per row.
				byId.add( cache.getById( id ) );
			}
			return byId;
		}
		finally
		{
			rs.close();
		}
	}

	/**
	 * Sets the comments for the specified object.
	 * @param model
	 * @param editedObject
	 * @param newComments
	 * @throws DatabaseException
	 */
	public static void setComments( IDatabaseModel model, AbstractDatabaseObject editedObject, List<DatabaseComment> newComments ) throws DatabaseException
	{
		// Stored comments not found in newComments (by equals) are removed. Then the entries of
		// newComments not stored yet (id -1) are passed to addComment.
		List<DatabaseComment> dbComments = model.getComments( editedObject.getCommentIds() );
		// Matching relies on DatabaseComment equality, so a stored comment survives only if an
		// equal object is in the new list.
		for( DatabaseComment c: dbComments )
		{
			if( !newComments.contains( c ) )
			{
				model.removeComment( editedObject, c );
			}
		}
		for( DatabaseComment newComment: newComments )
		{
			if( newComment.getId() == -1 )
			{
				model.addComment( editedObject, newComment.getComment() );
			}
		}
	}

	/**
	 * Gets the text for the comments
	 * @param comments
	 * @return
	 */
	public static String getCommentText( List<DatabaseComment> comments )
	{
		// Joins the comments with a pipe followed by CRLF; an empty list gives an empty string.
		return getCommentText( comments, "|\r\n" );
	}

	/**
	 * Gets the formatted text for the comments
	 * @param comments
	 * @return
	 */
	public static String getFormattedCommentText( List<DatabaseComment> comments )
	{
		// Puts two HTML line breaks between comments, for display as formatted text.
		return getCommentText( comments, "<br></br><br></br>" );
	}

	/**
	 * Gets the text for the comments
	 * @param comments
	 * @return
	 */
	public static String getCommentText( List<DatabaseComment> comments, String lineBreak )
	{
		// The separator appears only between comments, so a single comment is returned unchanged.
		StringBuilder buffer = new StringBuilder();
		for( Iterator<DatabaseComment> i = comments.iterator(); i.hasNext(); )
		{
			DatabaseComment ref = i.next();
			buffer.append( ref.getComment() );
			if( i.hasNext() )
			{
				buffer.append( lineBreak );
			}
		}
		return buffer.toString();
	}

	/**
	 * Gets the text for the references
	 * @param references
	 * @return
	 */
	public static String getReferenceText( List<DatabaseReference> references )
	{
		return getReferenceText( references, "|\r\n" );
	}

	/**
	 * Gets the formatted text for the references
	 * @param references
	 * @return
	 */
	public static String getFormattedReferenceText( List<DatabaseReference> references )
	{
		return getReferenceText( references, "<br></br><br></br>" );
	}

	/**
	 * Gets the text for the references
	 * @param references
	 * @return
	 */
	public static String getReferenceText( List<DatabaseReference> references, String lineSeparator )
	{
		// Each reference is written as its name, followed by # and its description when the
		// description is not empty. Example: reference A with description x and reference B
		// without one, joined by ";", give A#x;B.
		StringBuilder buffer = new StringBuilder();
		for( Iterator<DatabaseReference> i = references.iterator(); i.hasNext(); )
		{
			DatabaseReference ref = i.next();
			buffer.append( ref.getName() );
			if( !StringUtil.isEmpty( ref.getDescription() ) )
			{
				buffer.append( "#" );
				buffer.append( ref.getDescription() );
			}
			if( i.hasNext() )
			{
				buffer.append( lineSeparator );
			}
		}
		return buffer.toString();
	}

	/**
	 * Creates property infos for all the value types
	 * @param model
	 * @return
	 */
	public static Set<PropertyInfo<?>> createPropertyInfos( IDatabaseModel model )
	{
		// Builds one property info per value type of the model, using the type name as both key
		// and display name, along with the type's Java class and description. The raw constructor
		// leaves the generic type unchecked.
		Set<PropertyInfo<?>> infos = new HashSet<PropertyInfo<?>>();
		for( DatabaseValueType type: model.getValueTypes() )
		{
			infos.add( new PropertyInfo( type.getName(), type.getName(), type.getType(), type.getDescription() ) );
		}
		return infos;
	}

	/**
	 * Copies an instance into another model. The definition is found by name or copied, and each
	 * tag is found by name or created. The owner is matched by user name among the target's users.
	 * A source owner with no match leaves the owner null, while a source without an owner gets the
	 * target's current user. The new instance keeps the source guid, and updateInstance then
	 * copies its content.
	 */
	public static DatabaseInstance copyInstance( IDatabaseModel sourceModel, IDatabaseModel targetModel, DatabaseInstance sourceInstance ) throws DatabaseException
	{
		DatabaseDefinition targetDefinition = targetModel.getDefinition( sourceInstance.getDefinition().getName() );
		if( targetDefinition == null )
		{
			targetDefinition = copyDefinition( sourceModel, targetModel, sourceInstance.getDefinition() );
		}
		List<DatabaseTag> targetTags = new ArrayList<>();
		for( DatabaseTag sourceTag: sourceInstance.getTags() )
		{
			DatabaseTag targetTag = targetModel.getTag( sourceTag.getName() );
			if( targetTag == null )
			{
				targetTag = targetModel.createTag( sourceTag.getName() );
			}
			targetTags.add( targetTag );
		}

		DatabaseUser owner = null;
		if( sourceInstance.getOwner() != null )
		{
			String name = sourceInstance.getOwner().getName();
			Optional<DatabaseUser> optional = 
					targetModel.getUsers(null).stream().filter( u->u.getName().equals( name ) ).findFirst();
			if( optional.isPresent() )
			{
				owner = optional.get();
			}
		}
		else
		{
			owner = targetModel.getCurrentUser();
		}

		DatabaseInstance targetInstance = targetModel.createInstance( targetDefinition, sourceInstance.getGuid(), targetTags, owner );
		updateInstance( sourceModel, targetModel, sourceInstance, targetInstance );
		return targetInstance;
	}

	/**
	 * Copies the instance's comments, references and property values, then every entry. Comments
	 * are added to what the target already has, while references and property values are set as
	 * whole lists.
	 */
	public static void updateInstance( IDatabaseModel sourceModel, IDatabaseModel targetModel, DatabaseInstance sourceInstance, DatabaseInstance targetInstance ) throws DatabaseException
	{
		copyComments( sourceModel, targetModel, sourceInstance, targetInstance );

		List<DatabaseReference> references = copyReferences( sourceModel, targetModel, sourceInstance );
		List<DatabasePropertyValue> propertyValues = copyPropertyValues( sourceModel, targetModel, sourceInstance );

		targetModel.setReferences( targetInstance, references );
		targetModel.setPropertyValues( targetInstance, propertyValues );

		List<DatabaseIndexList> targetIndexLists = targetInstance.getDefinition().getIndexLists();

		List<DatabaseEntry> entries = new ArrayList<>();
		// All chunks of source entries are gathered into one list before any target entry is read
		// or written.
		for( Iterator<List<DatabaseEntry>> i = sourceModel.iterateEntries( sourceInstance ); i.hasNext(); )
		{
			List<DatabaseEntry> chunk = i.next();
			for( DatabaseEntry sourceEntry: chunk )
			{
				entries.add( sourceEntry );
			}
		}

		for( DatabaseEntry sourceEntry: entries )
		{
			List<DatabaseIndex> sourceIndices = sourceEntry.getIndices();
			DatabaseIndex[] targetIndices = new DatabaseIndex[sourceIndices.size()];
			// Source indices are mapped by position: index i is looked up by name in the target
			// definition's i-th index list. The target definition must therefore have at least as
			// many index lists as the entry has indices. A null source index, meaning the default,
			// stays null.
			for( int index = 0; index < sourceIndices.size(); index++ )
			{
				DatabaseIndex sourceIndex = sourceIndices.get( index );
				if( sourceIndex != null )
				{
					targetIndices[index] = targetIndexLists.get( index ).getIndexByName( sourceIndex.getName() );
				}
			}
			// An existing target entry with the same indices is reused and overwritten; otherwise
			// one is created first.
			DatabaseEntry targetEntry = targetModel.getEntry( targetInstance, targetIndices );
			if( targetEntry == null )
			{
				targetEntry = targetModel.createEntryFor( targetInstance, targetIndices );
			}
			updateEntry( sourceModel, targetModel, sourceEntry, targetEntry );

		}
	}

	/**
	 * Builds a target value map for the source entry and stores it, with the resolved
	 * distribution, in a single updateEntry call. The target distribution is looked up by full
	 * name and version and stays null when the target lacks it. Comments and references of the
	 * entry and of each value are copied afterwards, because the values must already be on the
	 * target entry before anything can be attached to them.
	 */
	private static void updateEntry( IDatabaseModel sourceModel, IDatabaseModel targetModel, DatabaseEntry sourceEntry, DatabaseEntry targetEntry )
			throws DatabaseException
	{
		DatabaseDistribution sourceDistribution = sourceEntry.getDistribution();
		DatabaseDistribution targetDistribution = null;
		if( sourceDistribution != null )
		{
			targetDistribution = targetModel.getDistribution( sourceDistribution.getFullName(), sourceDistribution.getVersion() );
		}
		Map<DatabaseValueType, DatabaseValue> sourceValues = sourceEntry.getValues();
		Map<DatabaseValueType, DatabaseValue> targetValues = new HashMap<>();
		Map<DatabaseValueType, DatabaseValueType> targetTypes = new HashMap<>();
		for( DatabaseValueType sourceType: sourceValues.keySet() )
		{
			// Distribution arguments are not value types of the target: they are the target distribution's own.
			DatabaseValueType targetType = sourceType instanceof DatabaseDistributionArgument && targetDistribution != null
					? targetDistribution.getArgument( sourceType.getName() ) : targetModel.getValueType( sourceType.getName() );
			// A type missing in the target is added from the source type, so no value is dropped
			// for lack of a type.
			if( targetType == null )
			{
				targetType = targetModel.addValueType( sourceType );
			}
			targetTypes.put( sourceType, targetType );
			DatabaseValue sourceValue = sourceValues.get( sourceType );
			Object sourceValueObject = sourceValue.getValue();
			Object targetValueObject = null;
			// Collections are rebuilt with id -1 so that the target stores its own record; other
			// value objects are passed on as they are.
			if( sourceValueObject instanceof DatabaseCollection )
			{
				DatabaseCollection sourceCollection = (DatabaseCollection)sourceValueObject;
				targetValueObject = new DatabaseCollection( -1, sourceCollection.getXValues(), sourceCollection.getYValues(),
						sourceCollection.getCollectionType(), sourceCollection.getInterpolationType(), sourceCollection.isCyclic(), null );
			}
			else
			{
				targetValueObject = sourceValueObject;
			}
			DatabaseValue targetValue = new DatabaseValue( -1, targetType, targetValueObject );
			targetValues.put( targetType, targetValue );
		}

		targetModel.updateEntry( targetEntry, targetDistribution, targetValues );

		copyComments( sourceModel, targetModel, sourceEntry, targetEntry );
		targetModel.setReferences( targetEntry, copyReferences( sourceModel, targetModel, sourceEntry ) );
		// targetTypes maps each source type to the target type chosen above, which is how the
		// stored target value is found again for each source value.
		for( DatabaseValueType sourceType: sourceValues.keySet() )
		{
			DatabaseValue sourceValue = sourceValues.get( sourceType );
			DatabaseValue targetValue = targetEntry.getValue( targetTypes.get( sourceType ) );
			copyComments( sourceModel, targetModel, sourceValue, targetValue );
			targetModel.setReferences( targetValue, copyReferences( sourceModel, targetModel, sourceValue ) );
		}
	}

	/**
	 * Returns an immutable empty list when the object has no property values; otherwise returns a
	 * new list with one target value per source value. Property types are matched by name and,
	 * when missing, created from the source type's class and description.
	 */
	public static List<DatabasePropertyValue> copyPropertyValues( IDatabaseModel sourceModel, IDatabaseModel targetModel, AbstractDatabaseObject sourceObject )
			throws DatabaseException
	{
		List<DatabasePropertyValue> targetProps = Collections.emptyList();
		if( !CollectionUtil.isEmpty( sourceObject.getPropertyValues() ) )
		{
			targetProps = new ArrayList<DatabasePropertyValue>();
			Map<String, DatabasePropertyValue> sourceProps = sourceObject.getPropertyValues();
			for( DatabasePropertyValue sourcePropertyValue: sourceProps.values() )
			{
				DatabasePropertyType sourceType = sourcePropertyValue.getPropertyType();
				DatabasePropertyType targetType = targetModel.getPropertyType( sourceType.getName() );
				if( targetType == null )
				{
					targetType = targetModel.createPropertyType( sourceType.getName(), sourceType.getType(), sourceType.getDescription() );
				}
				DatabasePropertyValue targetValue = targetModel.createPropertyValue( targetType, sourcePropertyValue.getValue() );
				targetProps.add( targetValue );
			}
		}
		return targetProps;
	}

	/**
	 * Follows the same pattern for references: each is resolved by name in the target and created
	 * with the source description when missing. An existing target reference keeps its own
	 * description.
	 */
	public static List<DatabaseReference> copyReferences( IDatabaseModel sourceModel, IDatabaseModel targetModel, AbstractDatabaseObject sourceObject )
			throws DatabaseException
	{
		List<DatabaseReference> targetReferences = Collections.emptyList();
		if( !CollectionUtil.isEmpty( sourceObject.getReferenceIds() ) )
		{
			targetReferences = new ArrayList<>();
			List<DatabaseReference> sourceReferences = sourceModel.getReferences( sourceObject.getReferenceIds() );
			for( DatabaseReference sourceReference: sourceReferences )
			{
				DatabaseReference targetReference = targetModel.getReference( sourceReference.getName() );
				if( targetReference == null )
				{
					targetReference = targetModel.createReference( sourceReference.getName(), sourceReference.getDescription() );
				}
				targetReferences.add( targetReference );
			}
		}
		return targetReferences;
	}

	/**
	 * Adds each source comment's text as a new comment on the target object; nothing is added when
	 * the source has no comment ids.
	 */
	public static void copyComments( IDatabaseModel sourceModel, IDatabaseModel targetModel, AbstractDatabaseObject sourceObject, AbstractDatabaseObject targetObject )
			throws DatabaseException
	{
		if( !CollectionUtil.isEmpty( sourceObject.getCommentIds() ) )
		{
			List<DatabaseComment> sourceComments = sourceModel.getComments( sourceObject.getCommentIds() );
			for( DatabaseComment sourceComment: sourceComments )
			{
				targetModel.addComment( targetObject, sourceComment.getComment() );
			}
		}
	}

	/**
	 * Index lists, unit and category are each matched by name in the target and copied when
	 * missing. An existing index list is extended with the indices it lacks and is never reduced.
	 * The target definition is created with the source name and a copy of the source properties,
	 * in which the category, when present, is replaced by the target's own category object.
	 */
	public static DatabaseDefinition copyDefinition( IDatabaseModel sourceModel, IDatabaseModel targetModel, DatabaseDefinition sourceDefinition ) throws DatabaseException
	{
		List<DatabaseIndexList> targetIndexLists = new ArrayList<>();
		for( DatabaseIndexList sourceList: sourceDefinition.getIndexLists() )
		{
			DatabaseIndexList targetList = targetModel.getIndexList( sourceList.getName() );
			if( targetList == null )
			{
				targetList = copyIndexList( sourceModel, targetModel, sourceList );
			}
			else
			{
				updateIndices( sourceModel, targetModel, sourceList, targetList );
			}
			targetIndexLists.add( targetList );
		}
		DatabaseUnit sourceUnit = sourceDefinition.getUnit();
		DatabaseUnit targetUnit = null;
		if( sourceUnit != null )
		{
			targetUnit = targetModel.getUnit( sourceUnit.getName() );
			if( targetUnit == null )
			{
				targetUnit = copyUnit( sourceModel, targetModel, sourceUnit );
			}
		}

		// A new map is needed so that putting the target category does not alter the source
		// definition's properties.
		Map<String, Object> targetProperties = new HashMap<String, Object>( sourceDefinition.getProperties() );
		DatabaseCategory sourceCategory = sourceDefinition.getCategory();
		DatabaseCategory targetCategory = null;
		if( sourceCategory != null )
		{
			targetCategory = targetModel.getCategory( sourceCategory.getName() );
			if( targetCategory == null )
			{
				targetCategory = copyCategory( sourceModel, targetModel, sourceCategory );
			}
			targetProperties.put( DatabaseDefinition.CATEGORY.getKey(), targetCategory );
		}

		return targetModel.createDefinition( sourceDefinition.getName(), targetUnit, targetIndexLists, targetProperties );
	}

	private static DatabaseUnit copyUnit( IDatabaseModel sourceModel, IDatabaseModel targetModel, DatabaseUnit sourceUnit ) throws DatabaseException
	{
		return targetModel.createUnit( sourceUnit.getName() );
	}

	private static DatabaseCategory copyCategory( IDatabaseModel sourceModel, IDatabaseModel targetModel, DatabaseCategory sourceCategory ) throws DatabaseException
	{
		// Only the name carries over; the new category gets an empty description.
		return targetModel.createCategory( sourceCategory.getName(), "" );
	}

	/**
	 * Adds the indices of the source list that are missing in the target list.
	 * @param targetModel
	 * @param sourceList
	 * @param targetList
	 * @throws DatabaseException
	 */
	private static void updateIndices( IDatabaseModel sourceModel, IDatabaseModel targetModel, DatabaseIndexList sourceList, DatabaseIndexList targetList ) throws DatabaseException
	{
		List<DatabaseIndex> targetIndices = null;
		for( DatabaseIndex sourceIndex: sourceList.getIndices() )
		{
			// Indices are compared by name only. Indices already in the target list are left as
			// they are, and indices that exist only in the target are kept.
			if( targetList.getIndexByName( sourceIndex.getName() ) == null )
			{
				if( targetIndices == null )
				{
					targetIndices = new ArrayList<>();
				}
				targetIndices.add( targetModel.addIndex( targetList, sourceIndex.getName() ) );
			}
		}
	}

	/**
	 * Creates a list only after its parent: a parent not yet in the target is copied first,
	 * recursively, so a chain of missing ancestors is created from the top down. All indices of
	 * the list are created fresh by name.
	 */
	private static DatabaseIndexList copyIndexList( IDatabaseModel sourceModel, IDatabaseModel targetModel, DatabaseIndexList sourceList ) throws DatabaseException
	{
		DatabaseIndexList targetParent = null;
		if( sourceList.getParent() != null )
		{
			targetParent = targetModel.getIndexList( sourceList.getParent().getName() );
			if( targetParent == null )
			{
				targetParent = copyIndexList( sourceModel, targetModel, sourceList.getParent() );
			}
		}
		List<DatabaseIndex> targetIndices = new ArrayList<>();
		for( DatabaseIndex sourceIndex: sourceList.getIndices() )
		{
			targetIndices.add( targetModel.createIndex( sourceIndex.getName() ) );
		}
		return targetModel.addIndexList( sourceList.getName(), sourceList.getType(), targetParent, sourceList.getDescription(), targetIndices );
	}

	public static void readFiles( ExcelDatabaseModel model, File[] files, IProgressSupport support ) throws ExcelException, DatabaseException
	{
		// Delegates without property infos and discards the returned log.
		readFiles( model, files, null, support );
	}

	public static List<ExcelDatabaseLogEntry> readFiles( ExcelDatabaseModel model, File[] files, Set<PropertyInfo<?>> infos, IProgressSupport support ) throws ExcelException, DatabaseException
	{
		return readFiles( model, files, infos, false, support );
	}

	public static List<ExcelDatabaseLogEntry> readFiles( ExcelDatabaseModel model, File[] files, Set<PropertyInfo<?>> infos, boolean createInstanceForAllDefinitions, IProgressSupport support ) throws ExcelException, DatabaseException
	{
		// Reads each file into the model with a single reader, so the property infos and the
		// create-all flag apply to every file, and gathers the reader's log after each file.
		// Progress from 0 to 100 is split evenly: with three files dP is 33, giving ranges 0-33,
		// 33-66 and 66-99. files must be non-empty, since zero files makes the integer division
		// throw ArithmeticException.
		ExcelDatabaseIO io = new ExcelDatabaseIO();
		io.setCreateInstancesForAllDefinitions( createInstanceForAllDefinitions );
		if( infos != null )
		{
			for( PropertyInfo<?> info: infos )
			{
				io.addPropertyInfo( info );
			}
		}
		List<ExcelDatabaseLogEntry> log = new ArrayList<>();
		int progress = 0;
		int dP = 100 / files.length;
		for( int i = 0; i < files.length; i++ )
		{
			File file = files[i];
			io.read( model, file, new DefaultProgressSupport( support, progress, progress + dP ) );
			log.addAll( io.getLog() );
			progress += dP;
		}
		System.gc();
		return log;
	}

	/**
	 * Only non-null arguments become entries, so an absent property is marked by a missing key,
	 * not by a null value.
	 */
	public static Map<String, Object> getProperties( String fullName, String description, String author, DatabaseCategory category, String url, ISymbol symbol )
	{
		Map<String, Object> props = new HashMap<String, Object>();
		if( fullName != null )
		{
			props.put( DatabaseDefinition.FULL_NAME.getKey(), fullName );
		}
		if( description != null )
		{
			props.put( DatabaseDefinition.DESCRIPTION.getKey(), description );
		}
		if( author != null )
		{
			props.put( DatabaseDefinition.AUTHOR.getKey(), author );
		}
		if( category != null )
		{
			props.put( DatabaseDefinition.CATEGORY.getKey(), category );
		}
		if( url != null )
		{
			props.put( DatabaseDefinition.URL.getKey(), url );
		}
		if( symbol != null )
		{
			props.put( DatabaseDefinition.SYMBOL.getKey(), symbol );
		}
		return props;
	}

	/**
	 * Get-or-create by name. An existing type is returned as found, even when its class or
	 * description differs from the arguments.
	 */
	public static DatabaseValueType createType( IDatabaseModel database, Class<?> clazz, String name, String description ) throws DatabaseException
	{
		DatabaseValueType type = database.getValueType( name );
		if( type == null )
		{
			type = database.createValueType( name, clazz, description );
		}
		return type;
	}

	/**
	 * Creates default export options
	 * @param exportEmpty
	 * @param adjustColumns
	 * @param openAfter
	 * @param tags
	 * @param guids
	 */
	public static Map<Object, Object> createExportOptions( boolean exportEmpty, boolean adjustColumns, boolean openAfter, boolean tags, boolean guids )
	{
		// Delegates with exportDefaultWhenEmpty off and exportDefaultIndices on.
		return createExportOptions( exportEmpty, false, true, adjustColumns, openAfter, tags, guids );
	}

	/**
	 * Creates default export options
	 * @param exportEmpty
	 * @param exportDefaultWhenEmpty
	 * @param exportDefaultIndices
	 * @param adjustColumns
	 * @param openAfter
	 * @param tags
	 * @param guids
	 */
	public static Map<Object, Object> createExportOptions( boolean exportEmpty, boolean exportDefaultWhenEmpty, boolean exportDefaultIndices, boolean adjustColumns, boolean openAfter, boolean tags, boolean guids )
	{
        // The map mixes plain string keys, property keys, and value type objects used directly as
        // keys. Every option after the caller-controlled flags is always switched on.
        Map<Object, Object> exportOptions = new HashMap<Object, Object>();
        exportOptions.put( "export-empty-values", exportEmpty );
        exportOptions.put( "export-default-for-empty", exportDefaultWhenEmpty );
        exportOptions.put( "export-default-indices", exportDefaultIndices );
        exportOptions.put( "pack-columns", adjustColumns );
        exportOptions.put( "open-after", openAfter );
        exportOptions.put( DatabaseInstance.TAGS.getKey(), tags );
        exportOptions.put( DatabaseInstance.DBGUID.getKey(), guids );

        exportOptions.put( DatabaseDefinition.NAME.getKey(), true );
        
        exportOptions.put( DatabaseDefinition.DEPENDENCIES.getKey(), true );
        exportOptions.put( DatabaseDefinition.UNIT.getKey(), true );
        exportOptions.put( DatabaseDefinition.CATEGORY.getKey(), true );
        exportOptions.put( DatabaseDefinition.SYMBOL.getKey(), true );
        exportOptions.put( DatabaseDefinition.FULL_NAME.getKey(), true );
        exportOptions.put( DatabaseDefinition.DESCRIPTION.getKey(), true );
		exportOptions.put( DatabaseValueType.TYPE_EXPRESSION, true );
		exportOptions.put( DatabaseValueType.TYPE_COLLECTION, true );
		exportOptions.put( DatabaseValueType.TYPE_MAX_VALUE, true );
		exportOptions.put( DatabaseValueType.TYPE_MIN_VALUE, true );
		exportOptions.put( DatabaseValueType.TYPE_VALUE, true );
		exportOptions.put( DatabaseEntry.PDF.getKey(), true );
		exportOptions.put( DatabaseCollection.CYCLIC.getKey(), true );
		exportOptions.put( DatabaseCollection.INTERPOLATION.getKey(), true );
		exportOptions.put( AbstractDatabaseObject.REFERENCE.getKey(), true );
		exportOptions.put( AbstractDatabaseObject.COMMENT.getKey(), true );
        return exportOptions;
	}

	/**
	 * Only an administrator role may create definitions; no model or no current role means false.
	 */
	public static boolean canCreateDefinition( IDatabaseModel model )
	{
		if( model == null )
		{
			return false;
		}
		DatabaseRole role = model.getCurrentRole();
		return role != null && role.isAdministrator();
	}

	/**
	 * Same rule as canCreateDefinition: administrators only.
	 */
	public static boolean canEdit( IDatabaseModel model )
	{
		if( model == null )
		{
			return false;
		}
		DatabaseRole role = model.getCurrentRole();
		return role != null && role.isAdministrator();
	}

	/**
	 * An administrator may delete a definition only when every instance of it is a draft. An
	 * instance with no usability type blocks deletion, and a definition with no instances is
	 * deletable.
	 */
	public static boolean canDeleteDefinition( IDatabaseModel model, DatabaseDefinition def ) throws DatabaseException
	{
		if( model == null )
		{
			return false;
		}
		boolean onlyDraftInstances = true;
		for( DatabaseInstance db: model.getInstances( def ) )
		{
			if( db.getUsabilityType() == null || db.getUsabilityType().getId() != DatabaseUsabilityType.DRAFT )
			{
				onlyDraftInstances = false;
			}
		}
		DatabaseRole role = model.getCurrentRole();
		return role != null && role.isAdministrator() && onlyDraftInstances;
	}

	/**
	 * An index list used by any definition, compared by list equality, cannot be deleted;
	 * otherwise only administrators may delete it.
	 */
	public static boolean canDeleteIndexList( IDatabaseModel model, DatabaseIndexList list )
	{
		if( model == null )
		{
			return false;
		}
		for( DatabaseDefinition def: model.getDefinitions() )
		{
			if( def.getIndexLists().contains( list ) )
			{
				return false;
			}
		}
		DatabaseRole role = model.getCurrentRole();
		return role != null && role.isAdministrator();
	}

	/**
	 * Requires at least one definition in the model and an administrator or operator role.
	 */
	public static boolean canCreateInstance( IDatabaseModel model )
	{
		if( model == null )
		{
			return false;
		}
		DatabaseRole role = model.getCurrentRole();
		return !CollectionUtil.isEmpty( model.getDefinitions() ) && role != null && ( role.isAdministrator() || role.isOperator() );
	}

	/**
	 * Checks if an instance can be edited 
	 * @param model
	 * @param instance
	 * @return
	 */
	public static boolean canEditInstance( IDatabaseModel model, DatabaseInstance instance )
	{
		// Editing needs a draft instance and an administrator or operator role; an instance
		// without a usability type is not editable.
		if( model == null || instance == null )
		{
			return false;
		}
		DatabaseRole role = model.getCurrentRole();
		return instance.getUsabilityType() != null && role != null && instance.getUsabilityType().isDraft() && ( role.isAdministrator() || role.isOperator() );
	}

	/**
	 * Checks if an instance can be deleted
	 * 
	 * @param model
	 * @return
	 */
	public static boolean canDeleteInstance( IDatabaseModel model, DatabaseInstance instance )
	{
		// Deleting needs a draft instance and an administrator role, so operators may edit drafts
		// but not delete them.
		if( model == null )
		{
			return false;
		}
		DatabaseRole role = model.getCurrentRole();
		return instance != null && role != null && instance.getUsabilityType() != null && instance.getUsabilityType().isDraft() && role.isAdministrator();
	}

	/**
	 * Compares unit names, so both definitions must have a unit; a null unit fails with
	 * NullPointerException.
	 */
	public static boolean isUnitCompatible( DatabaseDefinition source, DatabaseDefinition target )
	{
		return source.getUnit().getName().equals( target.getUnit().getName() );
	}

	public static boolean isDimensionCompatible( DatabaseDefinition source, DatabaseDefinition target )
	{
		return source.getDimension() == target.getDimension();
	}

	/**
	 * Compatible when both definitions have the same dimension and the index lists at each
	 * position have equal names. Example: [Time, Depth] against [Time, Depth] passes, while
	 * against [Depth, Time] it fails.
	 */
	public static boolean isIndexListCompatible( DatabaseDefinition source, DatabaseDefinition target )
	{
		if( !isDimensionCompatible( source, target ) )
		{
			return false;
		}
		for( int i = 0; i < source.getDimension(); i++ )
		{
			DatabaseIndexList sourceList = source.getIndexList( i );
			DatabaseIndexList targetList = target.getIndexList( i );
			if( !sourceList.getName().equals( targetList.getName() ) )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks run in a fixed order (missing target, unit, dimension, then index lists), and the
	 * first failure is returned. ValidationResult.EMPTY means compatible.
	 */
	public static ValidationResult isCompatible( DatabaseDefinition source, DatabaseDefinition target )
	{
		if( target == null )
		{
			return ValidationUtil.createError( source, String.format( BelbezoLibMessages.getString( "DatabaseUtil.NoSuchDefinitionErrorMessage" ), source.getName() ) );
		}
		if( !isUnitCompatible( source, target ) )
		{
			return ValidationUtil.createError( source, String.format( BelbezoLibMessages.getString( "DatabaseUtil.UnitsDoNotMatchErrorMessage" ), source.getUnit(), target.getUnit() ) );
		}
		if( !isDimensionCompatible( source, target ) )
		{
			return ValidationUtil.createError( source, String.format( BelbezoLibMessages.getString( "DatabaseUtil.DimensionsAreDifferentErrorMessage" ) ) );
		}
		if( !isIndexListCompatible( source, target ) )
		{
			return ValidationUtil.createError( source, String.format( BelbezoLibMessages.getString( "DatabaseUtil.DependenciesDoNotMatchErrorMessage" ) ) );
		}
		return ValidationResult.EMPTY;
	}

	public static void sort( List<DatabaseInstance> instances, DatabaseInstance idealInstance )
	{
		// Sorts in place by ascending rank, so the instances whose tags best match the ideal
		// instance end up last.
		Collections.sort( instances, new DatabaseMatchTagComparator( idealInstance ) );
	}

	/**
	 * Gets all the instances of a definition that are editable for the current user
	 * @param targetDefinition
	 * @return
	 * @throws DatabaseException
	 */
	public static List<DatabaseInstance> getEditableInstances( DatabaseDefinition targetDefinition, IDatabaseModel targetModel ) throws DatabaseException
	{
		// Removes non-editable instances through the iterator of the list the model returned, so
		// that list must support removal; the same list is returned.
		List<DatabaseInstance> instances = targetModel.getInstances( targetDefinition );
		for( Iterator<DatabaseInstance> i = instances.iterator(); i.hasNext(); )
		{
			DatabaseInstance instance = i.next();
			if( !canEditInstance( targetModel, instance ) )
			{
				i.remove();
			}
		}
		return instances;
	}

	/**
	 * Gets the definitions of a list of instances
	 * @param sourceInstances
	 * @return
	 */
	public static Set<DatabaseDefinition> getDefinitions( List<DatabaseInstance> sourceInstances )
	{
		// Being a set, instances that share a definition contribute it only once.
		Set<DatabaseDefinition> defs = new HashSet<>( sourceInstances.size() );
		for( DatabaseInstance instance: sourceInstances )
		{
			defs.add( instance.getDefinition() );
		}
		return defs;
	}

	/**
	 * Checks if any index of the entry is a default (null) index, or if the number
	 * of indices differs from the number of dependencies.
	 * @param entry
	 * @return
	 */
	public static boolean areIndicesDefault( DatabaseEntry entry )
	{
		// Example with two dependencies: indices [A, B] give false, [A, null] give true, and [A]
		// gives true because the counts differ. Null dependencies or indices count as zero.
		List<DatabaseIndexList> deps = entry.getInstance().getDependencies();
		int noDeps = deps != null ? deps.size() : 0;
		List<DatabaseIndex> indices = entry.getIndices();
		int noIndices = indices != null ? indices.size() : 0;
		if( noIndices != noDeps )
		{
			return true;
		}
		if( indices != null )
		{
			for( Object o: indices )
			{
				if( o == null )
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Mixes the defaults with the entry
	 * 
	 * @param model
	 * @param entry
	 * @return
	 * @throws DatabaseException 
	 */
	public static DatabaseEntry mixWithDefaults( IDatabaseModel model, DatabaseEntry entry ) throws DatabaseException
	{
		// An entry without indices is returned as it is. Otherwise a copy is built from the
		// entry's own values, ids and properties, and each entry stored at a default index
		// combination then fills a missing distribution and any value not yet set. Defaults are
		// visited in getDefaultIndices order and only fill gaps, so an earlier combination wins
		// over later ones.
		if( CollectionUtil.isEmpty( entry.getIndices() ) )
		{
			// Only defaults
			return entry;
		}
		DatabaseInstance instance = entry.getInstance();
		// The copy keeps the original's id, guid and indices, so the caller receives a new object
		// that stands for the same entry.
		DatabaseEntry mixed = new DatabaseEntry( entry.getId(), entry.getInstance(), entry.getGuid(), entry.getDistribution(), entry.getIndices() );
		for( DatabaseValueType type: entry.getValues().keySet() )
		{
			mixed.putValue( entry.getValues().get( type ) );
		}
		mixed.setAttachmentIds( entry.getAttachmentIds() );
		mixed.setCommentIds( entry.getCommentIds() );
		mixed.setReferenceIds( entry.getReferenceIds() );
		mixed.addProperties( entry.getProperties() );
		// With two indices [A, B] the visit order is [default, B], [A, default], then [default,
		// default]; with three or more indices it starts with all defaults.
		DatabaseIndex[][] defaultIndices = getDefaultIndices( entry.getIndices() );
		if( defaultIndices != null )
		{
			for( DatabaseIndex[] indices: defaultIndices )
			{
				DatabaseEntry def = model.getEntry( instance, indices );
				if( def != null )
				{
					if( mixed.getDistribution() == null )
					{
						mixed.setDistribution( def.getDistribution() );
					}
					for( DatabaseValueType type: def.getValues().keySet() )
					{
						// Only use the default collection if the entry's own collection is empty
						if( type == DatabaseValueType.TYPE_COLLECTION )
						{
							// Check if the collection is set or empty
							DatabaseValue value = mixed.getValue( type );
							// For collections, being set means having x values: the default is
							// taken only when the entry's own collection is empty and the
							// default's is not.
							if( DatabaseUtil.isEmptyCollection( value ) )
							{
								value = def.getValue( type );
								if( !DatabaseUtil.isEmptyCollection( value ) )
								{
									// The default's value object itself is put, not a copy, so the
									// mixed entry and the default entry share it.
									mixed.putValue( value );
								}
								
							}
						}
						else if( mixed.getValue( type ) == null )
						{
							// Only use defaults for values that are not set
							mixed.putValue( def.getValues().get( type ) );
						}
					}
				}
			}
		}
		return mixed;
	}

	/**
	 * Returns true for a null value, a value of another type, a null collection, or a collection
	 * without x values; returns false only for a collection with x values.
	 */
	private static boolean isEmptyCollection( DatabaseValue value )
	{
		if( value != null && value.getValueType() == DatabaseValueType.TYPE_COLLECTION )
		{
			DatabaseCollection collection = (DatabaseCollection)value.getValue();
			if( collection != null && !CollectionUtil.isEmpty( collection.getXValues() ) )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * These shared arrays are handed out by getDefaultIndices for one and two indices. FOR_MATRIX
	 * rows 0 and 1 are rewritten on every two-index call while row 2 stays all null, so a returned
	 * matrix changes the next time the method is called with two indices.
	 */
	public static final DatabaseIndex[][] FOR_VECTOR = new DatabaseIndex[][] { new DatabaseIndex[] { null } };
	public static final DatabaseIndex[][] FOR_MATRIX = new DatabaseIndex[][] { new DatabaseIndex[] { null, null }, new DatabaseIndex[] { null, null }, new DatabaseIndex[] { null, null } };

	/**
	 * Gets every combination of the indices where at least one index is replaced
	 * by the default (null) index.<br>
	 * For example, if [A, B] is provided, [*, B], [A, *] and [*, *] will be returned.
	 * 
	 * @param indices
	 * @return
	 */
	public static DatabaseIndex[][] getDefaultIndices( List<DatabaseIndex> indices )
	{
		int n = indices.size();
		if( n == 1 ) return FOR_VECTOR;
		if( n == 2 )
		{
			FOR_MATRIX[0][0] = null;
			FOR_MATRIX[0][1] = indices.get( 1 );
			FOR_MATRIX[1][0] = indices.get( 0 );
			FOR_MATRIX[1][1] = null;
			return FOR_MATRIX;
		}
		// Bit i of the row number keeps index i, so rows 0 to 2^n-2 cover every combination except
		// the one that keeps all indices. Example for [A, B, C]: size is 7, row 0 is all null, row
		// 5 (binary 101) is [A, null, C], and row 6 (binary 110) is [null, B, C]. An empty list
		// gives size 0 and an empty result.
		int size = ( 1 << n ) - 1;

		DatabaseIndex[][] allDefaults = new DatabaseIndex[size][];

		for( int index = 0; index < size; index++ )
		{
			DatabaseIndex[] defaults = new DatabaseIndex[n];
			for( int i = 0; i < n; i++ )
			{
				if( ( ( index >> i ) & 1 ) == 1 )
				{
					defaults[i] = indices.get( i );
				}
				else
				{
					defaults[i] = null;
				}
			}
			allDefaults[index] = defaults;
		}
		
		return allDefaults;
	}

	/**
	 * Iterates through the indices
	 * @param def
	 * @param includeDefault
	 * @return
	 */
	public static Iterator<DatabaseIndex[]> iterateIndices( DatabaseDefinition def, boolean includeDefault )
	{
		// A definition without dependencies yields exactly one index array, which is empty.
		if( def.getDimension() == 0 )
		{
			DatabaseIndex[] indices = new DatabaseIndex[0];
			return Arrays.asList( new DatabaseIndex[][] { indices } ).iterator();
		}
		return new DatabaseListIterator( def.getIndexLists(), includeDefault );
	}

	/**
	 * Checks if the usability type can be imported.
	 * 
	 * <p>Usability types with id 1 or 5, and null, can be imported.
	 * 
	 * @param usabilityType
	 * @return
	 */
	public static boolean checkUsabilityCanImport( DatabaseUsabilityType usabilityType )
	{
		return usabilityType == null || usabilityType.getId() == DatabaseUsabilityType.ACCEPTED || usabilityType.getId() == DatabaseUsabilityType.DRAFT;
	}

	/**
	 * Tier sizes used as IN-clause placeholder counts; getBatchSize picks the largest tier that
	 * does not exceed the list size.
	 */
	public static final int SINGLE_BATCH = 1;
	public static final int SMALL_BATCH = 4;
	public static final int MEDIUM_BATCH = 11;
	public static final int KIND_OF_LARGE_BATCH = 51;
	public static final int LARGE_BATCH = 101;

	/**
	 * Gets the batch size for a collection
	 * 
	 * @param items
	 * @return
	 */
	public static int getBatchSize( List<?> items )
	{
		// Change batch size depending on list size
		int batchSize = SINGLE_BATCH;
		// Examples: 30 items give 11, 60 give 51, 3 or 0 give 1, and 500 give 101.
		int n = items.size();
		if( n >= LARGE_BATCH )
		{
			batchSize = LARGE_BATCH;
		}
		else if( n >= KIND_OF_LARGE_BATCH )
		{
			batchSize = KIND_OF_LARGE_BATCH;
		}
		else if( n >= MEDIUM_BATCH )
		{
			batchSize = MEDIUM_BATCH;
		}
		else if( n >= SMALL_BATCH )
		{
			batchSize = SMALL_BATCH;
		}
		else
		{
			batchSize = SINGLE_BATCH;
		}
		return batchSize;
	}

	public static PreparedStatement createBatchSelectStatement( String sql, List<Integer> ids, Connection con ) throws SQLException
	{
		// Create in clause
		int batchSize = getBatchSize( ids );
		// Appends an IN clause with batchSize placeholders to the sql and binds the first
		// batchSize ids; any further ids are ignored here. Example: 12 ids give eleven
		// placeholders, with the first eleven ids bound. ids must be non-empty, since an empty
		// list still gets one placeholder and ids.get(0) throws. The caller owns and closes the
		// statement.
		StringBuilder inClause = new StringBuilder( "(" );
		for( int x = 0; x < batchSize; x++ )
		{
			inClause.append( '?' );
			if( x < batchSize - 1 )
			{
				inClause.append( ',' );
			}
		}
		inClause.append( ")" );

		PreparedStatement stmt = con.prepareStatement( sql + inClause );
		// Set values
		for( int i = 0; i < batchSize; i++ )
		{
			stmt.setInt( 1 + i, ids.get( i ) );
		}
		return stmt;
	}

	public static void batchSelect( String sql, List<? extends AbstractDatabaseObject> entries, SQLConsumer<ResultSet> consumer, Connection con ) throws SQLException
	{
		// Collects the ids in list order and hands them to batchSelectIds.
		List<Integer> ids = new ArrayList<>( entries.size() );
		for( int i = 0; i < entries.size(); i++ )
		{
			ids.add( entries.get( i ).getId() );
		}
		batchSelectIds( sql, ids, consumer, con );
	}

	/**
	 * Selects the ids in batch. An in clause with parameters for the ids is appended to the end of the sql.
	 * 
	 * @param sql
	 * @param ids
	 * @param consumer
	 * @param con
	 * @throws SQLException
	 */
	public static void batchSelectIds( String sql, List<Integer> ids, SQLConsumer<ResultSet> consumer, Connection con ) throws SQLException
	{
		// Works through the ids in windows of at most 101, advancing the cursor by the tier size
		// of each window, so every statement uses one of the five placeholder counts. Example with
		// 130 ids: batches of 101, 11, 11, 4, 1, 1 and 1, seven statements in all. Each statement
		// and result set is closed before the next, and the consumer is called once per row with
		// the result set positioned on that row.
		int cursor = 0;
		while( cursor < ids.size() )
		{
			int next = Math.min( cursor + LARGE_BATCH, ids.size() );
			List<Integer> items = ids.subList( cursor, next );
			cursor += getBatchSize( items );

			try( PreparedStatement stmt = createBatchSelectStatement( sql, items, con ); )
			{
				try( ResultSet rs = stmt.executeQuery(); )
				{
					while( rs.next() )
					{
						consumer.accept( rs );
					}
				}
			}
		}
	}

}
