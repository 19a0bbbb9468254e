/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.event;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Keeps a list of change listeners and tells them all, with the source given at creation, when
 * the state of that source changes.
 */
public class ChangeSupport
{
  private final Object source;
  private final CopyOnWriteArrayList<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

  public ChangeSupport(Object source)
  {
    this.source = source;
  }

  public void addChangeListener(ChangeListener listener)
  {
    if (listener != null)
    {
      listeners.add(listener);
    }
  }

  public void removeChangeListener(ChangeListener listener)
  {
    listeners.remove(listener);
  }

  public void fireStateChange()
  {
    ChangeEvent event = new ChangeEvent(source);
    for (ChangeListener listener : listeners)
    {
      listener.stateChanged(event);
    }
  }
}
