/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.domain.common;

import java.io.Serializable;
import java.util.UUID;

/**
 * A globally unique identifier. Its string form is the usual 36 character form
 * (8-4-4-4-12 hexadecimal digits), which create(String) reads back; two GUIDs are equal when
 * their values are.
 */
public final class GUID implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final UUID value;

  private GUID(UUID value)
  {
    this.value = value;
  }

  /** A new random identifier. */
  public static GUID create()
  {
    return new GUID(UUID.randomUUID());
  }

  /**
   * Reads the string form, in either case and with or without surrounding braces.
   *
   * @throws IllegalArgumentException when the text is no identifier
   */
  public static GUID create(String text)
  {
    if (text == null)
      throw new IllegalArgumentException("GUID text is null");
    String s = text.trim();
    if (s.startsWith("{") && s.endsWith("}"))
      s = s.substring(1, s.length() - 1).trim();
    if (s.length() != 36)
      throw new IllegalArgumentException("Not a GUID: " + text);
    return new GUID(UUID.fromString(s));
  }

  @Override
  public int hashCode()
  {
    return value.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!(obj instanceof GUID))
      return false;
    return value.equals(((GUID) obj).value);
  }

  @Override
  public String toString()
  {
    return value.toString().toUpperCase();
  }
}
