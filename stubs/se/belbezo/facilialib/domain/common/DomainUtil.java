/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.domain.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers for lists of named domain objects. The name of an object is getName() for an
 * INamedObject and its string form otherwise.
 */
public class DomainUtil
{
  /**
   * Orders objects by name, ignoring case first; names that differ only in case are ordered by
   * case, so only objects of the same name compare as equal.
   */
  public static final Comparator<Object> DATA_OBJECT_NAME_COMPARATOR = new Comparator<Object>()
  {
    public int compare(Object o1, Object o2)
    {
      String n1 = nameOf(o1);
      String n2 = nameOf(o2);
      if (n1 == null || n2 == null)
        return n1 == null ? (n2 == null ? 0 : -1) : 1;
      int c = n1.compareToIgnoreCase(n2);
      return c != 0 ? c : n1.compareTo(n2);
    }
  };

  private DomainUtil()
  {
  }

  /** The names of the objects, in their order. */
  public static List<String> getNames(Collection<?> objects)
  {
    List<String> names = new ArrayList<String>();
    if (objects != null)
    {
      for (Object o : objects)
        names.add(nameOf(o));
    }
    return names;
  }

  /** The first object with this name, or null. */
  public static <T> T getByName(String name, Collection<? extends T> objects)
  {
    if (objects != null && name != null)
    {
      for (T o : objects)
      {
        if (name.equals(nameOf(o)))
          return o;
      }
    }
    return null;
  }

  /** The first object whose string form is this text, or null. */
  public static <T> T getByToString(String text, Collection<? extends T> objects)
  {
    if (objects != null && text != null)
    {
      for (T o : objects)
      {
        if (o != null && text.equals(o.toString()))
          return o;
      }
    }
    return null;
  }

  private static String nameOf(Object o)
  {
    if (o == null)
      return null;
    if (o instanceof INamedObject)
      return ((INamedObject<?>) o).getName();
    return o.toString();
  }
}
