/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component;

import javax.swing.JComboBox;

import se.belbezo.facilialib.domain.common.IUnit;
import se.belbezo.facilialib.domain.common.UnitFactory;

/**
 * An editable combo box for a unit: pick one of the list or type a new one.
 */
public class UnitComboBox extends JComboBox<Object>
{
  public UnitComboBox()
  {
    setEditable(true);
  }

  /** The unit picked or typed, or null when none. */
  public IUnit getUnit()
  {
    Object item = isEditable() ? getEditor().getItem() : getSelectedItem();
    if (item instanceof IUnit)
      return (IUnit) item;
    String name = item != null ? item.toString().trim() : "";
    return name.isEmpty() ? null : UnitFactory.getUnit(name);
  }

  public void setUnit(IUnit unit)
  {
    setSelectedItem(unit);
  }
}
