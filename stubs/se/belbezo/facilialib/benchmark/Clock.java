/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.benchmark;

/**
 * Measures elapsed wall-clock time from start().
 */
public class Clock
{
  private long startTime = System.currentTimeMillis();

  public void start()
  {
    startTime = System.currentTimeMillis();
  }
}
