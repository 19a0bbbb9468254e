/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.workbench;

/**
 * An editor (usually a dialog) for values of type V that belong to a parent P.
 */
public interface IEditor<P, V>
{
  /** Shows the value for editing and stores what the user changes. */
  void editValue(P parent, V value);

  /** Lets the user fill in a new value and stores it. */
  void createValue(P parent, V value);
}
