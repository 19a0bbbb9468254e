/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.util;

import java.util.concurrent.CopyOnWriteArrayList;

import se.belbezo.facilialib.gui.util.IProgressListener;
import se.belbezo.facilialib.gui.util.IProgressSupport;

/**
 * Hands the progress of a task on to its listeners. Made with a parent, it reports a sub-task:
 * its 0..100 is mapped onto the parent's range from..to, and its start and end become progress
 * at from and to of the parent (the parent itself is started and finished by its own task).
 * It is also a listener, so it can follow the progress of another support and pass it on.
 */
public class DefaultProgressSupport implements IProgressSupport, IProgressListener
{
  private final CopyOnWriteArrayList<IProgressListener> listeners = new CopyOnWriteArrayList<IProgressListener>();
  private final IProgressSupport parent;
  private final int from;
  private final int to;
  private String text;

  public DefaultProgressSupport()
  {
    this(null, 0, 100);
  }

  public DefaultProgressSupport(IProgressSupport parent, int from, int to)
  {
    this.parent = parent;
    this.from = from;
    this.to = to;
  }

  public void addProgressListener(IProgressListener listener)
  {
    if (listener != null && listener != this)
    {
      listeners.addIfAbsent(listener);
    }
  }

  public void removeProgressListener(IProgressListener listener)
  {
    listeners.remove(listener);
  }

  public void notifyStarted()
  {
    for (IProgressListener listener : listeners)
    {
      listener.progressStarted();
    }
    if (parent != null)
    {
      parent.notifyProgress(from, null);
    }
  }

  public void notifyProgress(int percent, String text)
  {
    int p = Math.max(0, Math.min(100, percent));
    if (text != null)
    {
      this.text = text;
    }
    for (IProgressListener listener : listeners)
    {
      listener.progressChanged(p, this.text);
    }
    if (parent != null)
    {
      parent.notifyProgress(from + (to - from) * p / 100, text);
    }
  }

  public void notifyProgress(int progress, int total, String text)
  {
    notifyProgress(total > 0 ? (int) (100L * progress / total) : 0, text);
  }

  public void notifyFinished()
  {
    for (IProgressListener listener : listeners)
    {
      listener.progressFinished();
    }
    if (parent != null)
    {
      parent.notifyProgress(to, null);
    }
  }

  public void progressStarted()
  {
    notifyStarted();
  }

  public void progressChanged(int percent, String text)
  {
    notifyProgress(percent, text);
  }

  public void progressFinished()
  {
    notifyFinished();
  }
}
