/* Stand-in for the maker's math library class, written from its callers in this project. */
package se.belbezo.math.common;

import java.io.Serializable;

/**
 * Describes one property: a key (stable identifier, used for maps and change events), a display
 * name, the type of its values, a description and an optional default value. Two infos are equal
 * when their keys are equal.
 */
public class PropertyInfo<T> implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String key;
  private final String name;
  private final Class<?> parameterType;
  private final String description;
  private final T defaultValue;

  /** A property of any type (Object), without description. */
  public PropertyInfo(String key, String name)
  {
    this(key, name, Object.class, null, null);
  }

  public PropertyInfo(String key, String name, Class<T> parameterType, String description)
  {
    this(key, name, parameterType, description, null);
  }

  /** The type is taken from the default value's class. */
  public PropertyInfo(String key, String name, T defaultValue, String description)
  {
    this(key, name, defaultValue != null ? defaultValue.getClass() : Object.class, description, defaultValue);
  }

  protected PropertyInfo(String key, String name, Class<?> parameterType, String description, T defaultValue)
  {
    if (key == null)
      throw new IllegalArgumentException("Property key is null");
    this.key = key;
    this.name = name != null ? name : key;
    this.parameterType = parameterType != null ? parameterType : Object.class;
    this.description = description;
    this.defaultValue = defaultValue;
  }

  public String getKey()
  {
    return key;
  }

  public String getName()
  {
    return name;
  }

  public Class<?> getParameterType()
  {
    return parameterType;
  }

  public String getDescription()
  {
    return description;
  }

  /** The value a property has when none was set; null when the info was made without one. */
  public T getDefaultValue()
  {
    return defaultValue;
  }

  @Override
  public int hashCode()
  {
    return key.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!(obj instanceof PropertyInfo))
      return false;
    return key.equals(((PropertyInfo<?>) obj).key);
  }

  @Override
  public String toString()
  {
    return name;
  }
}
