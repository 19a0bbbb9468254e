/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.workbench.preferences;

import javax.swing.JPanel;

/**
 * A page of the preferences dialog.
 */
public interface PreferencesNodeView
{
  /** Shows the stored values. */
  void readValues();

  /** Stores the values shown. */
  void storeValues();

  /** Shows the default values (stored only with storeValues). */
  void revertToDefaults();

  /** The page's panel. */
  JPanel buildPanel();
}
