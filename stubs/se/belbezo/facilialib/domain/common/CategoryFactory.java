/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.domain.common;

import java.io.Serializable;

/**
 * Makes categories from their names. Categories with the same name are equal.
 */
public class CategoryFactory
{
  private CategoryFactory()
  {
  }

  /** A category with this name, or null for a null name. */
  public static ICategory createCategory(String name)
  {
    return name != null ? new DefaultCategory(name) : null;
  }

  private static class DefaultCategory implements ICategory, Serializable
  {
    private static final long serialVersionUID = 1L;

    private final String name;

    DefaultCategory(String name)
    {
      this.name = name;
    }

    @Override
    public String toString()
    {
      return name;
    }

    @Override
    public int hashCode()
    {
      return name.hashCode();
    }

    @Override
    public boolean equals(Object obj)
    {
      return obj instanceof DefaultCategory && name.equals(((DefaultCategory) obj).name);
    }
  }
}
