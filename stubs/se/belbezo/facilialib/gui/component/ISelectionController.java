/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component;

/**
 * One side of a {@link SelectPanel}: the objects it holds and those selected in it.
 */
public interface ISelectionController<T>
{
  T[] getSelectedObjects();

  boolean hasSelectedObjects();

  void addObjects(T... objects);

  void removeObjects(T... objects);

  void setObjects(T... objects);

  T[] getObjects();

  boolean hasObjects();
}
