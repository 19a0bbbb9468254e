/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.benchmark;

/**
 * A stopwatch. The program only starts it and never reads the time, so none is kept.
 */
public class Clock
{
  public void start()
  {
  }
}
