/*
 * Checks the preferences dialog that the status bar opens. Values typed on both pages are stored
 * on confirm, a cancel drops an edit, and reopening the dialog fills its fields from the stored
 * values. The five keys in KEYS are read first and written back in finally, so a failing assertion
 * still leaves the preference store as it was. open shows the dialog modally through showModal and
 * returns its text fields in component order.
 */
package se.belbezo.newdb.gui;

import static org.junit.jupiter.api.Assertions.*;
import static se.belbezo.newdb.TestDatabase.*;

import java.util.List;
import java.util.Map;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import se.belbezo.facilialib.resources.Resources;
import se.belbezo.newdb.gui.dialogs.DatabasePreferencesDialog;

/** Job 5: the preferences button of the status bar. The stored values are put back at the end. */
class DatabasePreferencesDialogTest
{
  /**
   * The order matches the field order from open, because the assertions compare lists position by
   * position.
   */
  private static final List<String> KEYS = List.of("db.username", "db.password", "svn.url", "svn.username", "svn.password");

  @Test
  void okStoresBothPagesCancelKeepsThemAndReopeningShowsThem() throws Exception
  {
    Map<String, String> saved = new java.util.HashMap<>();
    // With the default "", a key that was unset is written back as an empty string.
    KEYS.forEach(k -> saved.put(k, Resources.getStringPreference(k, "")));
    try
    {
      DatabasePreferencesDialog dialog = onEdt(DatabasePreferencesDialog::getInstance);
      List<JTextField> f = open(dialog); // database user, password; subversion URL, user, password
      List<String> typed = List.of("u1", "p1", "file:///tmp/repo", "svnuser", "svnpw");
      onEdt(() ->
      {
        for (int i = 0; i < 5; i++)
        {
          f.get(i).setText(typed.get(i));
        }
        dialog.confirm();
        return null;
      });
      assertEquals(typed, KEYS.stream().map(Resources::getStringPreference).toList());

      // The field list f is reused after reopening, so the dialog must keep the same text field
      // instances between showings.
      open(dialog);
      onEdt(() -> { f.get(0).setText("other"); dialog.cancel(); return null; });
      assertEquals("u1", Resources.getStringPreference("db.username"));
      // After the cancel, reopening must show the confirmed values rather than "other".
      assertEquals(typed, open(dialog).stream().map(JTextField::getText).toList());
      onEdt(() -> { dialog.cancel(); return null; });
    }
    finally
    {
      saved.forEach(Resources::putStringPreference);
    }
  }

  private static List<JTextField> open(DatabasePreferencesDialog dialog) throws Exception
  {
    showModal(dialog, dialog::showDialog);
    return onEdt(() -> components(dialog.getDialog().getContentPane(), JTextField.class));
  }
}
