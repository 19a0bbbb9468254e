/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.util;

import java.beans.PropertyChangeSupport;

/**
 * Keeps the property change listeners of a bean and tells them of its changes.
 */
public class BelbezoPropertyChangeSupport extends PropertyChangeSupport
{
  public BelbezoPropertyChangeSupport(Object source)
  {
    super(source);
  }
}
