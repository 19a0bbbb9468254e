/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.domain.common;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import se.belbezo.math.common.PropertyInfo;

/**
 * An object that holds named property values, keyed by the key of their PropertyInfo. A property
 * that was never set (or was set to null) reads as the info's default value.
 */
public class PropertyObject implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

  @SuppressWarnings("unchecked")
  public <T> T getProperty(PropertyInfo<T> info)
  {
    if (properties.containsKey(info.getKey()))
      return (T) properties.get(info.getKey());
    return info.getDefaultValue();
  }

  /** A null value removes the property. */
  public <T> void setProperty(PropertyInfo<T> info, T value)
  {
    if (value == null)
      properties.remove(info.getKey());
    else
      properties.put(info.getKey(), value);
  }

  /** The value stored under the key, or null. */
  public Object getProperty(String key)
  {
    return properties.get(key);
  }

  /** The keys of the properties that have a value, in the order they were first set. */
  public Set<String> getPropertyKeys()
  {
    return Collections.unmodifiableSet(properties.keySet());
  }

  /** A read-only view of all values by key. */
  public Map<String, Object> getProperties()
  {
    return Collections.unmodifiableMap(properties);
  }

  /** Replaces all values with the given ones (null values are skipped; null clears all). */
  public void setProperties(Map<String, ?> values)
  {
    properties.clear();
    addProperties(values);
  }

  /** Copies the given values in, replacing values under the same keys; null values are skipped. */
  public void addProperties(Map<String, ?> values)
  {
    if (values == null)
      return;
    for (Map.Entry<String, ?> e : values.entrySet())
    {
      if (e.getKey() != null && e.getValue() != null)
        properties.put(e.getKey(), e.getValue());
    }
  }
}
