/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.util;

import javax.swing.SwingWorker;

import se.belbezo.facilialib.util.DefaultProgressSupport;

/**
 * A SwingWorker whose task reports through {@link #getProgressSupport()}. What is reported there
 * becomes the worker's "progress" (0..100) and "message" properties, which a progress dialog
 * shows.
 */
public abstract class ReportingSwingWorker<T, V> extends SwingWorker<T, V>
{
  private final DefaultProgressSupport progressSupport = new DefaultProgressSupport();

  public ReportingSwingWorker()
  {
    progressSupport.addProgressListener(new IProgressListener()
    {
      public void progressStarted()
      {
        setProgress(0);
      }

      public void progressChanged(int percent, String text)
      {
        setProgress(Math.max(0, Math.min(100, percent)));
        if (text != null)
        {
          firePropertyChange("message", null, text);
        }
      }

      public void progressFinished()
      {
        setProgress(100);
      }
    });
  }

  public DefaultProgressSupport getProgressSupport()
  {
    return progressSupport;
  }

  /** Whether the worker was cancelled; a task checks it to stop early. */
  protected boolean isAborted()
  {
    return isCancelled();
  }
}
