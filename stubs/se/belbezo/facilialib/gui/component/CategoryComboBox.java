/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component;

import javax.swing.JComboBox;

import se.belbezo.facilialib.domain.common.CategoryFactory;
import se.belbezo.facilialib.domain.common.ICategory;

/**
 * An editable combo box for a category: pick one of the list or type a new one.
 */
public class CategoryComboBox extends JComboBox<Object>
{
  public CategoryComboBox()
  {
    setEditable(true);
  }

  /** The category picked or typed, or null when none. */
  public ICategory getCategory()
  {
    Object item = isEditable() ? getEditor().getItem() : getSelectedItem();
    if (item instanceof ICategory)
      return (ICategory) item;
    String name = item != null ? item.toString().trim() : "";
    return name.isEmpty() ? null : CategoryFactory.createCategory(name);
  }

  public void setCategory(ICategory category)
  {
    setSelectedItem(category);
  }
}
