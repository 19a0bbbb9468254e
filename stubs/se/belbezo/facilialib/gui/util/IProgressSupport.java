/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.util;

/**
 * What a long task reports its progress to; the support hands it on to its listeners.
 */
public interface IProgressSupport
{
  /** A support that reports to nobody. */
  IProgressSupport NULL_SUPPORT = new IProgressSupport()
  {
    public void notifyStarted()
    {
    }

    public void notifyProgress(int percent, String text)
    {
    }

    public void notifyProgress(int progress, int total, String text)
    {
    }

    public void notifyFinished()
    {
    }

    public void addProgressListener(IProgressListener listener)
    {
    }

    public void removeProgressListener(IProgressListener listener)
    {
    }
  };

  void notifyStarted();

  /**
   * @param percent 0..100
   * @param text null keeps the previous text
   */
  void notifyProgress(int percent, String text);

  /**
   * Reports progress as step {@code progress} of {@code total}.
   */
  void notifyProgress(int progress, int total, String text);

  void notifyFinished();

  void addProgressListener(IProgressListener listener);

  void removeProgressListener(IProgressListener listener);
}
