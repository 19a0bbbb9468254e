/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.domain.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The shared registry of annotations; it keeps one category per name.
 */
public class AnnotationFactory
{
  private static final AnnotationFactory INSTANCE = new AnnotationFactory();

  private final Map<String, ICategory> categories = new HashMap<String, ICategory>();

  private AnnotationFactory()
  {
  }

  public static AnnotationFactory getInstance()
  {
    return INSTANCE;
  }

  /** The category with this name, made on first use; null for a null name. */
  public synchronized ICategory getCategory(String name)
  {
    if (name == null)
      return null;
    ICategory category = categories.get(name);
    if (category == null)
    {
      category = CategoryFactory.createCategory(name);
      categories.put(name, category);
    }
    return category;
  }
}
