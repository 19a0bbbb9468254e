/*
 * Holds the filters for an instance search as entries of a string-keyed map, with typed getters
 * and chainable setters that return this, so a query can be built in one expression. The
 * set-valued setters store null in place of a null or empty set, so the matching getter then
 * returns null for "no filter". Because the class is a HashMap, criteria with the same entries are
 * equal, and InstanceSearchListModel relies on this to skip repeating a search.
 */
package se.belbezo.newdb.domain;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.facilialib.util.CollectionUtil;

@SuppressWarnings("serial")
public class InstanceSearchCriteria extends SearchCriteria
{
  /**
   * Map keys for each filter; getters and setters must use the same constant for a field.
   */
  static final String NAME = "name";
  static final String DEPENDENCIES = "dependencies";
  static final String TAGS = "tags";
  static final String USABILITY_TYPES = "usabilityTypes";
  static final String REVIEWERS = "reviewers";
  static final String STRICT = "strict";
  static final String MAX_HITS = "maxHits";
  static final String USERS = "users";
  static final String GUIDS = "guids";
  static final String PROPERTIES = "properties";

  public InstanceSearchCriteria()
  {
  }
  
  public String getText()
  {
    return (String) get(NAME);
  }
  
  @SuppressWarnings("unchecked")
  public Set<DatabaseIndexList> getDependencies()
  {
    return (Set<DatabaseIndexList>) get(DEPENDENCIES);
  }
  
  @SuppressWarnings("unchecked")
  public Set<DatabaseTag> getTags()
  {
    return (Set<DatabaseTag>) get(TAGS);
  }
  
  @SuppressWarnings("unchecked")
  public Set<DatabaseUsabilityType> getUsabilityTypes()
  {
    return (Set<DatabaseUsabilityType>) get(USABILITY_TYPES);
  }
  
  @SuppressWarnings("unchecked")
  public Set<DatabaseUser> getUsers()
  {
    return (Set<DatabaseUser>) get(USERS);
  }
  
  @SuppressWarnings("unchecked")
  public Set<GUID> getGuids()
  {
    return (Set<GUID>) get(GUIDS);
  }
  
  public boolean isStrict()
  {
    // Comparing against Boolean.TRUE makes an unset flag read as false.
    return Boolean.TRUE.equals(get(STRICT));
  }
  
  public int getMaxHits()
  {
    Integer maxHits = (Integer) get(MAX_HITS);
    // An unset limit reads as Integer.MAX_VALUE, which in effect means no limit on the hit count.
    return maxHits != null ? maxHits.intValue() : Integer.MAX_VALUE;
  }
  
  @SuppressWarnings("unchecked")
  public Set<DatabaseUser> getReviewers()
  {
    return (Set<DatabaseUser>) get(REVIEWERS);
  }
  
  @SuppressWarnings("unchecked")
  public Map<String, Set<String>> getProperties()
  {
    return (Map<String, Set<String>>) get(PROPERTIES);
  }
  
  public InstanceSearchCriteria name(String notNull)
  {
    put(NAME, notNull);
    return this;
  }
  
  public InstanceSearchCriteria dependencies(Set<DatabaseIndexList> dependencies)
  {
    // An empty set still records the key with a null value. HashMap equality tells a null value
    // apart from a missing key, so this criteria is not equal to one on which dependencies was
    // never called.
    put(DEPENDENCIES, !CollectionUtil.isEmpty(dependencies) ? dependencies : null);
    return this;
  }
  
  public InstanceSearchCriteria tags(Set<DatabaseTag> tags)
  {
    put(TAGS, !CollectionUtil.isEmpty(tags) ? tags : null);
    return this;
  }
  
  public InstanceSearchCriteria usabilityTypes(Set<DatabaseUsabilityType> usabilityTypes)
  {
    put(USABILITY_TYPES, !CollectionUtil.isEmpty(usabilityTypes) ? usabilityTypes : null);
    return this;
  }
  
  public InstanceSearchCriteria user(DatabaseUser user)
  {
    // Wraps one user in a set. A null user gives the set {null}, which is not empty and so is
    // stored.
    Set<DatabaseUser> users = new HashSet<DatabaseUser>();
    users.add(user);
    return users(users);
  }
  
  public InstanceSearchCriteria users(Set<DatabaseUser> users)
  {
    put(USERS, !CollectionUtil.isEmpty(users) ? users : null);
    return this;
  }
  
  public InstanceSearchCriteria strict(boolean strict)
  {
    put(STRICT, strict);
    return this;
  }
  
  public InstanceSearchCriteria maxHits(int maxHits)
  {
    // Any int is stored. With 0 the search loop in InstanceSearchListModel publishes nothing.
    put(MAX_HITS, maxHits);
    return this;
  }
  
  public InstanceSearchCriteria reviewers(Set<DatabaseUser> users)
  {
    put(REVIEWERS, !CollectionUtil.isEmpty(users) ? users : null);
    return this;
  }
  
  public InstanceSearchCriteria reviewer(DatabaseUser user)
  {
    Set<DatabaseUser> users = new HashSet<DatabaseUser>();
    users.add(user);
    return reviewers(users);
  }
  
  public InstanceSearchCriteria usabilityType(DatabaseUsabilityType usability)
  {
    Set<DatabaseUsabilityType> usabilities = new HashSet<DatabaseUsabilityType>();
    usabilities.add(usability);
    return usabilityTypes(usabilities);
  }
  
  public InstanceSearchCriteria setGUIDs(Set<GUID> guids)
  {
    // Unlike the other set setters, this stores the set as given, so an empty set stays empty and
    // is not turned into null.
    put(GUIDS, guids);
    return this;
  }

  @SuppressWarnings("unchecked")
  public InstanceSearchCriteria property(String propertyName, Set<String> values)
  {
    // An empty or null value set is ignored and leaves any earlier entry for that property
    // untouched. The inner map is created on first use, and a repeated name replaces its values.
    if (!CollectionUtil.isEmpty(values))
    {
      Map<String, Set<String>> properties = (Map<String, Set<String>>) get(PROPERTIES);
      if (properties == null)
      {
        properties = new HashMap<String, Set<String>>();
        put(PROPERTIES, properties);
      }
      properties.put(propertyName, values);
    }
    return this;
  }
}
