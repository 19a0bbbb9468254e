/*
 * Keeps an in-memory cache of database metadata and project data: value types, usability types,
 * distributions, definitions, references, index lists, tags, units, categories, reviewers and
 * property types. Most kinds are held twice, in an ordered list or sorted set and in a name-keyed
 * map, so the add and remove methods update both. Changes are reported as DatabaseEvents to
 * registered listeners on the Swing event thread unless silent is set. A separate property-change
 * channel reports whether any search is running. Instance and definition creation, instance lookup
 * and credential login go to createInstance, createDefinition, getInstances and login(user,
 * password).
 */
package se.belbezo.newdb.domain;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.SwingPropertyChangeSupport;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.domain.common.DomainUtil;
import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.facilialib.domain.common.ISymbol;
import se.belbezo.facilialib.domain.validation.ValidationResult;
import se.belbezo.facilialib.domain.valuecontainer.DefaultValueContainer;
import se.belbezo.facilialib.gui.util.IProgressListener;
import se.belbezo.facilialib.gui.util.IProgressSupport;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.facilialib.resources.Resources;
import se.belbezo.facilialib.util.DefaultProgressSupport;
import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.math.common.DistributionParser;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.stat.samp.AbstractDistribution;
import se.belbezo.math.stat.samp.IDistribution;
import se.belbezo.newdb.gui.view.values.EntrySearchTableModel;
import se.belbezo.newdb.util.DatabaseUtil;

public abstract class AbstractDatabaseModel implements IDatabaseModel {
   /**
    * Property name used by searchStarted and searchEnded; listeners registered under it get only
    * the search on/off transitions.
    */
   public static final String PROPERTY_SEARCHING_DATABASE = "searching";
   /**
    * Progress listeners are only registered and removed here; nothing in this class reports
    * progress through it.
    */
   IProgressSupport progressSupport = new DefaultProgressSupport();
   /**
    * Created with only a source, so property changes are delivered on whichever thread fires them.
    */
   PropertyChangeSupport changeSupport = new SwingPropertyChangeSupport(this);
   /**
    * Number of searches currently running, changed only inside the synchronized search methods;
    * zero means idle.
    */
   int searchCounter;
   /**
    * Stays null until the first addDatabaseListener call, and fireDatabaseEvent does nothing while
    * it is null.
    */
   private List<DatabaseListener> listeners;
   /**
    * Read through the synchronized getProjects, which hands out a copy.
    */
   protected final List<DatabaseProject> projects = new ArrayList<>();
   /**
    * Searched by name in a linear scan; addValueType keeps names unique, and the list survives
    * clearCurrentProject.
    */
   private final List<DatabaseValueType> valueTypes;
   private final Map<String, DatabasePropertyType> propertyTypes;
   private final List<DatabaseUsabilityType> usabilityTypes;
   private final Map<String, DatabaseDefinition> definitionsByName;
   private final List<DatabaseIndexList> indexLists;
   private final Map<String, DatabaseIndexList> indexListsByName;
   /**
    * Ordered by DomainUtil.DATA_OBJECT_NAME_COMPARATOR; the set treats tags that the comparator
    * rates equal as one element.
    */
   private final Set<DatabaseTag> tags;
   private final Map<String, DatabaseTag> tagsByName;
   /**
    * Matched by full name and version together in getDistribution.
    */
   private final List<DatabaseDistribution> distributions;
   private final List<DatabaseUnit> units;
   private final Map<String, DatabaseUnit> unitsByName;
   private final List<DatabaseCategory> categories;
   private final Map<String, DatabaseCategory> categoryByName;
   protected final List<DatabaseReference> references;
   protected final Map<String, DatabaseReference> referencesByName;
   protected final DefaultListModel<DatabaseEntry> entrySearchListModel;
   List<DatabaseUser> reviewers;
   DatabaseUser currentUser;
   DatabaseProject currentProject;
   protected final List<DatabaseDefinition> definitions;
   /**
    * While true, fireDatabaseEvent drops events; they are not queued or replayed when it is reset.
    */
   private boolean silent;
   private InstanceSearchListModel instancesSearchResults;
   private ReviewSearchListModel reviewSearchResults;
   private EntrySearchTableModel entrySearchResults;

   public boolean isSilent() {
      return this.silent;
   }

   public void setSilent(final boolean silent) {
      this.silent = silent;
   }

   @Override
   public void disconnect() throws DatabaseException {
   }

   /**
    * Only project-scoped data is cleared. Distributions, value types and usability types survive
    * and are cleared by clear(). TYPE_PROJECT_CLEARED is fired with index -1 because no single position
    * applies.
    */
   public void clearCurrentProject() {
      // Each list is cleared together with its name map, so a name lookup cannot return an object
      // that is no longer listed.
      this.definitions.clear();
      this.definitionsByName.clear();
      this.indexLists.clear();
      this.indexListsByName.clear();
      this.tags.clear();
      this.tagsByName.clear();
      this.units.clear();
      this.unitsByName.clear();
      this.categories.clear();
      this.categoryByName.clear();
      this.reviewers.clear();
      this.propertyTypes.clear();
      this.references.clear();
      this.referencesByName.clear();
      this.fireDatabaseEvent(DatabaseEvent.TYPE_PROJECT_CLEARED, -1, null, null);
   }

   /**
    * Clears only the three global collections, fires no event and leaves project data in place
    * until clearCurrentProject runs.
    */
   public void clear() {
      this.distributions.clear();
      this.valueTypes.clear();
      this.usabilityTypes.clear();
   }

   /**
    * Most name maps are TreeMaps, so their keys iterate in name order; categoryByName and
    * propertyTypes are HashMaps and have no order. projects is initialised where it is declared.
    */
   public AbstractDatabaseModel() {
      this.definitions = new ArrayList<>();
      this.references = new ArrayList<>();
      this.indexLists = new ArrayList<>();
      this.tags = new TreeSet<>(DomainUtil.DATA_OBJECT_NAME_COMPARATOR);
      this.valueTypes = new ArrayList<>();
      this.propertyTypes = new HashMap<>();
      this.usabilityTypes = new ArrayList<>();
      this.units = new ArrayList<>();
      this.categories = new ArrayList<>();
      this.categoryByName = new HashMap<>();
      this.distributions = new ArrayList<>();
      this.reviewers = new ArrayList<>();
      this.definitionsByName = new TreeMap<>();
      this.indexListsByName = new TreeMap<>();
      this.tagsByName = new TreeMap<>();
      this.unitsByName = new TreeMap<>();
      this.referencesByName = new TreeMap<>();
      this.entrySearchListModel = new DefaultListModel<DatabaseEntry>();
   }

   public void addPropertyChangeListener( final PropertyChangeListener listener ) {
      this.changeSupport.addPropertyChangeListener( listener );
   }

   public void removePropertyChangeListener( final PropertyChangeListener listener ) {
      this.changeSupport.removePropertyChangeListener( listener );
   }

   public void addPropertyChangeListener( final String propertyName, final PropertyChangeListener listener ) {
      this.changeSupport.addPropertyChangeListener( propertyName, listener );
   }

   public void removePropertyChangeListener( final String propertyName, final PropertyChangeListener listener ) {
      this.changeSupport.removePropertyChangeListener( propertyName, listener );
   }

   @Override
   public synchronized List<DatabaseProject> getProjects() {
      return new ArrayList<>( this.projects );
   }

   /**
    * Returns the live list, so changes made by a caller change the model's reviewers.
    */
   public List<DatabaseUser> getReviewersForCurrentProject() {
      return this.reviewers;
   }

   public void addReviewerForCurrentProject( final DatabaseUser user ) {
      this.reviewers.add( user );
   }

   @Override
   public List<DatabaseValueType> getValueTypes() {
      return this.valueTypes;
   }

   /**
    * A second definition with an existing name replaces the first in the name map while the list
    * keeps both; isDefinitionUnique can be checked first. The event index comes from indexOf,
    * which finds the first equal element.
    */
   public void addDefinition( final DatabaseDefinition definition ) {
      this.definitions.add( definition );
      this.definitionsByName.put( definition.getName(), definition );
      this.fireDatabaseEvent( DatabaseEvent.TYPE_DEFINITION_ADDED, this.definitions.indexOf( definition ), null, definition );
   }

   /**
    * Instances are removed first, so listeners see their removals before the definition's. The
    * index is read before removal so the event carries the old position, or -1 if the definition
    * was not listed. removeInstance has an empty body in this class.
    */
   public void removeDefinition( final DatabaseDefinition definition ) throws DatabaseException {
      for ( final DatabaseInstance instance : this.getInstances( definition ) ) {
         this.removeInstance( instance );
      }
      final int index = this.definitions.indexOf( definition );
      this.definitionsByName.remove( definition.getName() );
      this.definitions.remove( definition );
      this.fireDatabaseEvent( DatabaseEvent.TYPE_DEFINITION_REMOVED, index, definition, null );
   }

   @Override
   public DatabaseDefinition getDefinition( final String name ) {
      return this.definitionsByName.get( name );
   }

   @Override
   public List<DatabaseDefinition> getDefinitions() {
      return this.definitions;
   }

   public int getIndex( final DatabaseDefinition definition ) {
      return this.definitions.indexOf( definition );
   }

   /**
    * The event index is size minus one, which is the position just appended.
    */
   public void addReference( final DatabaseReference reference ) {
      this.references.add( reference );
      this.referencesByName.put( reference.getName(), reference );
      this.fireDatabaseEvent( DatabaseEvent.TYPE_REFERENCE_ADDED, this.references.size() - 1, null, reference );
   }

   /**
    * The old name key is removed before renaming; otherwise the map would keep a stale key.
    * Renaming "A" to "B" removes "A", sets the name, then stores "B".
    */
   public void updateReference( final DatabaseReference reference, final String name, final String description )
         throws DatabaseException {
      this.referencesByName.remove( reference.getName() );
      reference.setName( name );
      reference.setDescription( description );
      this.referencesByName.put( name, reference );
      this.fireDatabaseEvent( DatabaseEvent.TYPE_REFERENCE_UPDATED, this.references.indexOf( reference ), null, reference );
   }

   /**
    * The index is taken before removal so the event reports where the reference used to be.
    */
   public void removeReference( final DatabaseReference reference ) {
      final int index = this.references.indexOf( reference );
      this.references.remove( reference );
      this.referencesByName.remove( reference.getName() );
      this.fireDatabaseEvent( DatabaseEvent.TYPE_REFERENCE_DELETED, index, reference, null );
   }

   @Override
   public List<DatabaseReference> getReferences() {
      return this.references;
   }

   @Override
   public DatabaseReference getReference( final String name ) {
      return this.referencesByName.get( name );
   }

   /**
    * Unlike removeIndexList, adding fires no event.
    */
   public void addIndexList( final DatabaseIndexList list ) {
      this.indexLists.add( list );
      this.indexListsByName.put( list.getName(), list );
   }

   @Override
   public DatabaseIndexList getIndexList( final String name ) {
      return this.indexListsByName.get( name );
   }

   /**
    * The index is read before removal so the event carries the old position.
    */
   public void removeIndexList( final DatabaseIndexList list ) throws DatabaseException {
      final int index = this.indexLists.indexOf( list );
      this.indexListsByName.remove( list.getName() );
      this.indexLists.remove( list );
      this.fireDatabaseEvent( DatabaseEvent.TYPE_INDEX_LIST_REMOVED, index, list, null );
   }

   @Override
   public DatabaseValueType getValueType( final String name ) {
      // Returns the first type with an exactly equal name, or null when none matches.
      for ( final DatabaseValueType type : this.valueTypes ) {
         if ( type.getName().equals( name ) ) { return type; }
      }
      return null;
   }

   @Override
   public DatabaseValueType addValueType( final DatabaseValueType valueType ) {
      DatabaseValueType type = this.getValueType( valueType.getName() );
      if ( type == null ) {
         this.valueTypes.add( valueType );
         type = valueType;
         this.fireDatabaseEvent( DatabaseEvent.TYPE_VALUE_TYPE_ADDED, this.valueTypes.indexOf( valueType ), null, valueType );
      }
      return type;
   }

   /**
    * No duplicate check and no event; getDistribution returns the first entry added for a given
    * full name and version.
    */
   public DatabaseDistribution addDistribution( final DatabaseDistribution dist ) {
      this.distributions.add( dist );
      return dist;
   }

   @Override
   public List<DatabaseUsabilityType> getUsabilityTypes() {
      return this.usabilityTypes;
   }

   @Override
   public List<DatabaseUsabilityType> getUsabilityTypesForCurrentUser() {
      return this.usabilityTypes;
   }

   /**
    * Matches on numeric id and returns null when no type has it.
    */
   public DatabaseUsabilityType getUsabilityType( final int typeNo ) {
      for ( final DatabaseUsabilityType type : this.usabilityTypes ) {
         if ( type.getId() == typeNo ) { return type; }
      }
      return null;
   }

   /**
    * Keeps ids unique: an existing type with the same id is returned instead of adding the new
    * one. No event is fired.
    */
   public DatabaseUsabilityType addUsabilityType( final DatabaseUsabilityType usabilityType ) {
      DatabaseUsabilityType type = this.getUsabilityType( usabilityType.getId() );
      if ( type == null ) {
         this.usabilityTypes.add( usabilityType );
         type = usabilityType;
      }
      return type;
   }

   @Override
   public List<DatabaseUnit> getUnits() {
      return this.units;
   }

   @Override
   public List<DatabaseCategory> getCategories() {
      return this.categories;
   }

   @Override
   public List<String> getParameterNames() {
      final List<String> names = new ArrayList<>();
      for ( final DatabaseDefinition p : this.definitions ) {
         names.add( p.getName() );
      }
      return names;
   }

   @Override
   public DatabaseDistribution getDistribution( final IDistribution d ) {
      if ( d != null ) {
         final FunctionDistributionMetadata metadata = d.getMetadata();
         final int version = DistributionParser.getInstance().getVersion( metadata );
         return this.getDistribution( metadata.getGroup(), version );
      }
      return null;
   }

   @Override
   public void updateEntry( final DatabaseEntry entry, final IDistribution d, final Map<DatabaseValueType, DatabaseValue> values )
         throws DatabaseException {
      final DatabaseDistribution dist = this.getDistribution( d );
      if ( dist != null ) {
         values.putAll( this.getDistributionValues( dist, d ) );
      }
      this.updateEntry( entry, dist, values );
   }

   @Override
   public Map<DatabaseValueType, DatabaseValue> getDistributionValues( final DatabaseDistribution dbDist, final IDistribution d ) {
      final Map<DatabaseValueType, DatabaseValue> values = new HashMap<>();
      for ( final DatabaseDistributionArgument arg : dbDist.getArguments() ) {
         Object value;
         if ( arg.getName().equals( AbstractDistribution.TR_MIN_METADATA.getName() ) ) {
            value = d.getTrMin();
         } else if ( arg.getName().equals( AbstractDistribution.TR_MAX_METADATA.getName() ) ) {
            value = d.getTrMax();
         } else {
            value = d.getPar( arg.getSymbol() );
            if ( arg.getType() == DatabaseCollection.class ) {
               value = new DatabaseCollection( value );
            }
         }
         if ( value != null ) {
            final DatabaseValue dbValue = new DatabaseValue( -1, arg, value, GUID.create() );
            values.put( arg, dbValue );
         }
      }
      return values;
   }

   /**
    * Returns one new entry for each index combination of the instance's definition, keyed by
    * IndexKey.
    */
   public Map<DefaultValueContainer.IndexKey, DatabaseEntry> createEntriesFor( final DatabaseInstance instance )
         throws DatabaseException {
      final Map<DefaultValueContainer.IndexKey, DatabaseEntry> entries = new HashMap<>();
      DatabaseIndex[] indices;
      // The put sits in the loop's update clause, so each pass first reads the next combination
      // into indices and then stores the entry built for it.
      for ( Iterator<DatabaseIndex[]> i = DatabaseUtil.iterateIndices( instance.getDefinition(), true ); i.hasNext(); entries.put( new DefaultValueContainer.IndexKey( indices ),
            this.createEntryFor( instance, indices ) ) ) {
         indices = i.next();
      }
      return entries;
   }

   @Override
   public DatabaseDistribution getDistribution( final String fullName, final int version ) {
      for ( final DatabaseDistribution dist : this.distributions ) {
         if ( dist.getFullName().equals( fullName ) && dist.getVersion() == version ) { return dist; }
      }
      return null;
   }

   @Override
   public List<DatabaseIndexList> getIndexLists() {
      return this.indexLists;
   }

   @Override
   public boolean isDefinitionUnique( final String name ) {
      for ( final DatabaseDefinition parameter : this.definitions ) {
         if ( name.equals( parameter.getName() ) ) { return false; }
      }
      return true;
   }

   @Override
   public boolean isIndexListUnique( final String name ) {
      for ( final DatabaseIndexList list : this.indexLists ) {
         if ( name.equals( list.getName() ) ) { return false; }
      }
      return true;
   }

   /**
    * Rules: not blank, the first character an English letter, and the rest letters, digits or '_'.
    * The breaks stop at the first fault, so at most one error is added. "2x" fails the
    * first-letter rule, "ab-c" the character rule, and " ab" the first-letter rule because
    * trimming only affects the blank check.
    */
   @Override
   public ValidationResult validateName( final String name ) {
      final ValidationResult result = new ValidationResult();
      if ( name.trim().length() == 0 ) {
         result.addError( BelbezoLibMessages.getString( "AbstractDatabaseModel.NameEmptyErrorMessage" ) ); //$NON-NLS-1$
      } else {
         for ( int i = 0; i < name.length(); i++ ) {
            final char c = name.charAt( i );
            if ( i == 0 ) {
               if ( !StringUtil.isEnglishLetter( c ) ) {
                  result.addError( BelbezoLibMessages.getString( "AbstractDatabaseModel.WrongFirstLetterErrorMessage" ) ); //$NON-NLS-1$
                  break;
               }
            } else if ( !StringUtil.isEnglishLetter( c ) && !StringUtil.isNumber( c ) && c != '_' ) {
               result.addError( BelbezoLibMessages.getString( "AbstractDatabaseModel.InvalidCharactersErrorMessage" ) ); //$NON-NLS-1$
               break;
            }
         }
      }
      return result;
   }

   @Override
   public ValidationResult validateDefinitionName( final String name ) {
      ValidationResult result = null;
      if ( !this.isDefinitionUnique( name ) ) {
         result = new ValidationResult();
         result.addError( BelbezoLibMessages.getString( "AbstractDatabaseModel.NameTakenErrorMessage" ) ); //$NON-NLS-1$
      } else {
         result = this.validateName( name );
      }
      if ( result.isEmpty() ) {
         final String[] words = name.split( "_" ); //$NON-NLS-1$
         for ( final DatabaseDefinition def : this.definitions ) {
            final String defName = def.getName();
            final int index = defName.indexOf( '_' );
            final String firstWord = index == -1 ? defName : defName.substring( 0, index );
            if ( !words[0].equals( firstWord ) && firstWord.toLowerCase().equals( words[0].toLowerCase() ) ) {
               result.addWarning( String.format( BelbezoLibMessages.getString( "AbstractDatabaseModel.SimilarParameterWarningMessage" ), firstWord ) ); //$NON-NLS-1$
               break;
            }
         }
         // A word longer than two characters that equals its upper case, such as "ABC", warns
         // about upper case. Any later word starting with a capital, such as "Max" in "rate_Max",
         // gets the second-word warning. Empty words from "a__b" are skipped.
         for ( int i = 0; i < words.length; i++ ) {
            if ( words[i].length() > 2 && words[i].equals( words[i].toUpperCase() ) ) {
               result.addWarning( BelbezoLibMessages.getString( "AbstractDatabaseModel.UpperCaseWarningMessage" ) ); //$NON-NLS-1$
            } else if ( i > 0 && !words[i].isEmpty() && Character.isUpperCase( words[i].charAt( 0 ) ) ) {
               result.addWarning( BelbezoLibMessages.getString( "AbstractDatabaseModel.UpperCaseSecondWordWarningMessage" ) ); //$NON-NLS-1$
            }
         }
      }
      return result;
   }

   @Override
   public ValidationResult validateIndexListName( final String name ) {
      ValidationResult result = null;
      if ( !this.isIndexListUnique( name ) ) {
         result = new ValidationResult();
         result.addError( BelbezoLibMessages.getString( "AbstractDatabaseModel.NameTakenErrorMessage" ) ); //$NON-NLS-1$
      } else {
         result = this.validateName( name );
      }
      if ( result.isEmpty() ) {
         final String[] words = name.split( "_" ); //$NON-NLS-1$
         for ( final String word : words ) {
            if ( !word.isEmpty() && !Character.isUpperCase( word.charAt( 0 ) ) ) {
               result.addWarning( BelbezoLibMessages.getString( "AbstractDatabaseModel.LowerCaseSecondWordWarningMessage" ) ); //$NON-NLS-1$
            } else if ( word.length() > 2 && word.equals( word.toUpperCase() ) ) {
               result.addWarning( BelbezoLibMessages.getString( "AbstractDatabaseModel.UpperCaseWarningMessage" ) ); //$NON-NLS-1$
            }
         }
      }
      return result;
   }

   @Override
   public Set<DatabaseTag> getAllTags() {
      return this.tags;
   }

   /**
    * Listeners run synchronously in registration order when called on the event thread. Otherwise
    * delivery is posted with invokeLater, so it happens after the caller returns and uses the
    * listener list as it stands at that time. The event object is built immediately either way.
    */
   protected void fireDatabaseEvent( final int type, final int index, final AbstractDatabaseObject oldValue, final AbstractDatabaseObject newValue ) {
      if ( this.listeners != null && !this.silent ) {
         final DatabaseEvent event = new DatabaseEvent( type, index, oldValue, newValue );
         if ( EventQueue.isDispatchThread() ) {
            System.out.println( "Fire on dispatch thread" );
            for ( final DatabaseListener listener : this.listeners ) {
               listener.databaseChanged( event );
            }
         } else {
            System.out.println( "Fire not on dispatch thread" );
            SwingUtilities.invokeLater( new Runnable() {
               @Override
               public void run() {
                  for ( final DatabaseListener listener : AbstractDatabaseModel.this.listeners ) {
                     listener.databaseChanged( event );
                  }
               }
            } );
         }
      }
   }

   @Override
   public void addDatabaseListener( final DatabaseListener databaseHandler ) {
      if ( this.listeners == null ) {
         this.listeners = new ArrayList<>();
      }
      this.listeners.add( databaseHandler );
   }

   @Override
   public void removeDatabaseListener( final DatabaseListener databaseHandler ) {
      if ( this.listeners != null ) {
         this.listeners.remove( databaseHandler );
      }
   }

   @Override
   public void addProgressListener( final IProgressListener monitor ) {
      this.progressSupport.addProgressListener( monitor );
   }

   public void removeProgressListener( final IProgressListener monitor ) {
      this.progressSupport.removeProgressListener( monitor );
   }

   @Override
   public boolean login() throws DatabaseException {
      return this.login( Resources.getStringPreference( "db.username" ), Resources.getStringPreference( "db.password" ) );
   }

   @Override
   public DatabaseUser getCurrentUser() {
      return this.currentUser;
   }

   @Override
   public DatabaseProject getCurrentProject() {
      return this.currentProject;
   }

   @Override
   public DatabaseRole getCurrentRole() {
      return this.getRole( this.getCurrentUser() );
   }

   @Override
   public DatabaseRole getRole( final DatabaseUser user ) {
      return null;
   }

   @Override
   public IDistribution createDistribution( final DatabaseEntry entry ) {
      final DatabaseDistribution distribution = entry.getDistribution();
      if ( distribution != null ) {
         final List<DatabaseDistributionArgument> args = distribution.getArguments();
         final Set<String[]> argNames = new HashSet<>();
         for ( int i = 0; i < args.size(); i++ ) {
            argNames.add( new String[] { args.get( i ).getSymbol(), null } );
         }
         try {
            final IDistribution dist = DistributionParser.getInstance().createDistribution( distribution.getSymbol(), argNames );
            for ( int i = 0; i < args.size(); i++ ) {
               final String symbol = args.get( i ).getSymbol();
               final Object value = entry.getObject( args.get( i ) );
               dist.setPar( value, symbol );
               if ( symbol.equals( AbstractDistribution.TR_MIN_METADATA.getKey() ) ) {
                  dist.setTrMin( value != null ? ( (Double) value ).doubleValue() : Double.NEGATIVE_INFINITY );
               }
               if ( symbol.equals( AbstractDistribution.TR_MAX_METADATA.getKey() ) ) {
                  dist.setTrMax( value != null ? ( (Double) value ).doubleValue() : Double.POSITIVE_INFINITY );
               }
            }
            return dist;
         } catch (final ParseException e) {
            e.printStackTrace();
         }
      }
      return null;
   }

   @Override
   public DatabaseUnit getUnit( final String unitText ) {
      return this.unitsByName.get( unitText );
   }

   @Override
   public DatabaseCategory getCategory( final String catText ) {
      return this.categoryByName.get( catText );
   }

   /**
    * A unit with an existing name replaces the old one in the map while the list keeps both.
    */
   public void addUnit( final DatabaseUnit unit ) {
      this.units.add( unit );
      this.unitsByName.put( unit.getName(), unit );
   }

   public void addCategory( final DatabaseCategory cat ) {
      this.categories.add( cat );
      this.categoryByName.put( cat.getName(), cat );
   }

   @Override
   public DatabaseTag getTag( final String name ) {
      return this.tagsByName.get( name );
   }

   /**
    * If the set already holds a tag that compares equal, the set keeps the old tag but the map now
    * points at the new one.
    */
   public void addTag( final DatabaseTag tag ) {
      this.tags.add( tag );
      this.tagsByName.put( tag.getName(), tag );
   }

   @Override
   public Set<String> getTagNames() {
      return this.tagsByName.keySet();
   }

   @Override
   public DatabaseTag[] getTags( final String[] tagNames ) {
      final DatabaseTag[] tags = new DatabaseTag[tagNames.length];
      for ( int i = 0; i < tagNames.length; i++ ) {
         tags[i] = this.getTag( tagNames[i] );
      }
      return tags;
   }

   /**
    * Returns an immutable empty list here.
    */
   public List<DatabaseComment> getComments() throws DatabaseException {
      return Collections.emptyList();
   }

   /**
    * Null tags become an empty list, and each instance gets a new GUID.
    */
   public DatabaseInstance addInstance( final DatabaseDefinition definition, List<DatabaseTag> tags, final DatabaseUser owner )
         throws DatabaseException {
      if ( tags == null ) {
         tags = Collections.emptyList();
      }
      return this.createInstance( definition, GUID.create(), tags, owner );
   }

   /**
    * Has an empty body here; removeDefinition calls it for each instance of a removed definition.
    */
   public void removeInstance( final DatabaseInstance instance ) throws DatabaseException {
   }

   /**
    * Packs the descriptive fields into a property map with DatabaseUtil.getProperties and passes
    * it to createDefinition.
    */
   @Override
   @Deprecated
   public DatabaseDefinition addDefinition( final String name, final String fullName, final String description, final DatabaseUnit unit, final ISymbol symbol, final List<DatabaseIndexList> dependencies, final String author, final DatabaseCategory category, final String reference ) throws DatabaseException {
	   return this.createDefinition( name, unit, dependencies, DatabaseUtil.getProperties( fullName, description, author, category, reference, symbol ) );
   }

   @Override
   public void updateDefinition( final DatabaseDefinition definition, final String name, final String fullName, final String description, final String author, final DatabaseCategory category, final DatabaseUnit unit, final ISymbol symbol, final List<DatabaseIndexList> dependencies ) throws DatabaseException {
		updateDefinition( definition, name, unit, dependencies, DatabaseUtil.getProperties(fullName, description, author, category, null, symbol ) );
	}

   @Override
   public EEditPermission getPermissions( final AbstractDatabaseObject object ) {
      if ( object instanceof DatabaseInstance || object instanceof DatabaseEntry ) {
         DatabaseUsabilityType usability = null;
         if ( object instanceof DatabaseInstance ) {
            usability = ( (DatabaseInstance) object ).getUsabilityType();
         } else {
            usability = ( (DatabaseEntry) object ).getInstance().getUsabilityType();
         }
         switch ( usability.getId() ) {
         case DatabaseUsabilityType.UNDER_REVISION:
            return EEditPermission.COMMENTS_ONLY;
         case DatabaseUsabilityType.RETURNED_FROM_REVISION:
         case DatabaseUsabilityType.REJECTED:
         case DatabaseUsabilityType.ACCEPTED:
            return EEditPermission.LOCKED;
         default:
            return EEditPermission.OPEN;
         }
      } else if ( this.getCurrentRole().getId() == DatabaseRole.ROLE_ADMINISTRATOR ) {
         return EEditPermission.OPEN;
      } else {
         return EEditPermission.LOCKED;
      }
   }

   /**
    * Keyed by name, so a type with an existing name replaces the earlier one.
    */
   public void addPropertyType( final DatabasePropertyType type ) {
      this.propertyTypes.put( type.getName(), type );
   }

   /**
    * A null map is ignored; otherwise the map's values go to the collection overload.
    */
   public void setPropertyValues( final AbstractDatabaseObject object, final Map<String, DatabasePropertyValue> values ) throws DatabaseException {
      if ( values != null ) {
         this.setPropertyValues( object, values.values() );
      }
   }

   @Override
   public DatabasePropertyType getPropertyType( final String name ) {
      return this.propertyTypes.get( name );
   }

   /**
    * Overlapping searches count as one busy period, and the property fires only on the step from
    * zero to one. With two searches running, the first end leaves one and fires nothing; the
    * second end reaches zero and fires. Each call must be paired with searchEnded.
    */
   public synchronized void searchStarted() {
      this.searchCounter++;
      if ( this.searchCounter == 1 ) {
         this.changeSupport.firePropertyChange( PROPERTY_SEARCHING_DATABASE, false, true );
      }
   }

   /**
    * Fires the true-to-false change only when the last running search ends.
    */
   public synchronized void searchEnded() {
      this.searchCounter--;
      if ( this.searchCounter == 0 ) {
         this.changeSupport.firePropertyChange( PROPERTY_SEARCHING_DATABASE, true, false );
      }
   }

   public synchronized boolean isSearching() {
      return this.searchCounter > 0;
   }

   @Override
   public InstanceSearchListModel getInstanceSearchResults() {
      if ( this.instancesSearchResults == null ) {
         this.instancesSearchResults = new InstanceSearchListModel( this );
      }
      return this.instancesSearchResults;
   }

   @Override
   public ReviewSearchListModel getReviewSearchResults() {
      if ( this.reviewSearchResults == null ) {
         this.reviewSearchResults = new ReviewSearchListModel( this );
      }
      return this.reviewSearchResults;
   }

   @Override
   public EntrySearchTableModel getEntrySearchResults() {
      if ( this.entrySearchResults == null ) {
         this.entrySearchResults = new EntrySearchTableModel( this );
      }
      return this.entrySearchResults;
   }
}
