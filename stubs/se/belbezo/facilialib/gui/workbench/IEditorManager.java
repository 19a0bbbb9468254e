/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.workbench;

/**
 * Opens the right editor for an object.
 */
public interface IEditorManager
{
  void editValue(Object parent, Object value);

  void createValue(Object parent, Object value);
}
