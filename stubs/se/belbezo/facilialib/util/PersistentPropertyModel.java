/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.util;

import se.belbezo.facilialib.resources.Resources;

/**
 * A property model kept in the preferences, so the settings last from one start of the program
 * to the next. A property is stored as "property.KEY" (true or false), an option as
 * "option.SIMPLE_CLASS_NAME" (the name of the enum constant); defaults come from the defaults
 * bundle, else false and the first enum constant.
 */
public class PersistentPropertyModel implements IPropertyModel
{
  private static final String PROPERTY = "property.";
  private static final String OPTION = "option.";

  public boolean acceptProperty(String key)
  {
    return Boolean.TRUE.equals(Resources.getBooleanPreference(PROPERTY + key));
  }

  public void setAcceptProperty(String key, boolean accept)
  {
    Resources.putBooleanPreference(PROPERTY + key, accept);
  }

  public Object getOption(Class<?> type)
  {
    String value = Resources.getStringPreference(OPTION + type.getSimpleName());
    if (!type.isEnum())
    {
      return value;
    }
    Object[] constants = type.getEnumConstants();
    for (Object constant : constants)
    {
      if (((Enum<?>) constant).name().equals(value))
      {
        return constant;
      }
    }
    return constants.length > 0 ? constants[0] : null;
  }

  public void setOption(Class<?> type, Object value)
  {
    String text = value == null ? null : value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
    Resources.putStringPreference(OPTION + type.getSimpleName(), text);
  }
}
