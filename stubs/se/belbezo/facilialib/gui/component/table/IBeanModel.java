/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component.table;

/**
 * Describes the columns ("attributes") of a table whose rows are beans of one type.
 */
public interface IBeanModel<T>
{
  /** A new bean for a new row, or null when rows are not made here. */
  T createEmptyValue();

  int getAttributeCount();

  void setAttribute(Object attributeValue, int attributeNumber, T bean);

  String getAttributeName(int attributeNumber);

  Object getAttribute(int attributeNumber, T bean);

  Class<?> getAttributeClass(int attributeNumber);

  boolean isEditable(int attributeNumber, T bean);

  /** A value of typical width, for sizing the column; null for none. */
  Object getPrototypeValue(int attributeNumber);

  boolean isVisibleByDefault(int attributeNumber);

  /** The name of the bean property behind the attribute, or null. */
  String getProperty(int attributeNumber);
}
