/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.domain.time;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A point in time, counted in seconds from 1970-01-01 00:00:00 (UTC, no time zone shift), that
 * shows itself with a date pattern in SimpleDateFormat's syntax.
 */
public class FormattedDateTime implements Serializable
{
  private static final long serialVersionUID = 1L;

  /* Used when no pattern is given. */
  private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

  private final String pattern;
  private final long seconds;

  /**
   * @param pattern a SimpleDateFormat pattern; null or empty gives DEFAULT_PATTERN
   */
  public FormattedDateTime(String pattern, long seconds)
  {
    this.pattern = pattern == null || pattern.trim().isEmpty() ? DEFAULT_PATTERN : pattern;
    this.seconds = seconds;
  }

  public long getSeconds()
  {
    return seconds;
  }

  public String getPattern()
  {
    return pattern;
  }

  @Override
  public String toString()
  {
    SimpleDateFormat format;
    try
    {
      format = new SimpleDateFormat(pattern);
    }
    catch (IllegalArgumentException e)
    {
      format = new SimpleDateFormat(DEFAULT_PATTERN);
    }
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(seconds * 1000L));
  }

  @Override
  public int hashCode()
  {
    return Long.hashCode(seconds) * 31 + pattern.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof FormattedDateTime))
      return false;
    FormattedDateTime o = (FormattedDateTime) obj;
    return seconds == o.seconds && pattern.equals(o.pattern);
  }
}
