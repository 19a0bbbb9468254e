/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.util;

/**
 * Receives the progress of a long task: started, a percentage (0..100) with a text, finished.
 */
public interface IProgressListener
{
  void progressStarted();

  /**
   * @param percent 0..100
   * @param text what is being done now; null keeps the previous text
   */
  void progressChanged(int percent, String text);

  void progressFinished();
}
