/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component.table;

import se.belbezo.facilialib.domain.common.PropertyObject;
import se.belbezo.math.common.PropertyInfo;

/**
 * A read-only bean model over property objects: one column a property, named and typed by its
 * PropertyInfo.
 */
public class PropertyObjectBeanModel<T extends PropertyObject> implements IBeanModel<T>
{
  private final PropertyInfo<?>[] properties;

  public PropertyObjectBeanModel(PropertyInfo<?>[] properties)
  {
    this.properties = properties.clone();
  }

  public T createEmptyValue()
  {
    return null;
  }

  public int getAttributeCount()
  {
    return properties.length;
  }

  public void setAttribute(Object attributeValue, int attributeNumber, T bean)
  {
  }

  public String getAttributeName(int attributeNumber)
  {
    return properties[attributeNumber].getName();
  }

  /**
   * The value stored under the property's key; when none is stored, the bean's own getter for the
   * key (getKey or isKey), else the property's default value.
   */
  public Object getAttribute(int attributeNumber, T bean)
  {
    if (bean == null)
      return null;
    PropertyInfo<?> info = properties[attributeNumber];
    Object value = bean.getProperty(info.getKey());
    if (value != null)
      return value;
    String name = Character.toUpperCase(info.getKey().charAt(0)) + info.getKey().substring(1);
    for (String prefix : new String[] { "get", "is" })
    {
      try
      {
        return bean.getClass().getMethod(prefix + name).invoke(bean);
      }
      catch (ReflectiveOperationException e)
      {
        // no such getter: try the next form
      }
    }
    return bean.getProperty(info);
  }

  public Class<?> getAttributeClass(int attributeNumber)
  {
    return properties[attributeNumber].getParameterType();
  }

  public boolean isEditable(int attributeNumber, T bean)
  {
    return false;
  }

  public Object getPrototypeValue(int attributeNumber)
  {
    return null;
  }

  public boolean isVisibleByDefault(int attributeNumber)
  {
    return true;
  }

  public String getProperty(int attributeNumber)
  {
    return properties[attributeNumber].getKey();
  }
}
