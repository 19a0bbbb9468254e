/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.util;

/**
 * Settings of a task: properties that are accepted (switched on) or not, and options, one value
 * per option type (e.g. a constant of an enum).
 */
public interface IPropertyModel
{
  boolean acceptProperty(String key);

  void setAcceptProperty(String key, boolean accept);

  /**
   * @return the value chosen for the option type; for an enum without a chosen value its first
   *         constant
   */
  Object getOption(Class<?> type);

  void setOption(Class<?> type, Object value);
}
