/*
 * Tests the server setup dialog reached from the login dialog. Its five fields are filled from the
 * stored db.url and server login. Test connection reports success or names the missing database,
 * and confirm writes a SQL Server JDBC URL with the login and password into preferences. The
 * second test covers port checking and the authentication combo, whose second item disables both
 * server login fields and adds integratedSecurity to the URL. restore runs after each test and
 * puts back the test database's URL with the root login, since both tests overwrite them.
 */
package se.belbezo.newdb.gui;

import static org.junit.jupiter.api.Assertions.*;
import static se.belbezo.newdb.TestDatabase.*;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import se.belbezo.facilialib.resources.Resources;
import se.belbezo.newdb.TestDatabase;

/** Job 2: Setup… in the login dialog. The stored server settings are put back after each test. */
class DatabaseSetupScreenTest
{
  @AfterEach
  void restore()
  {
    // The values are fixed rather than saved first, so after any test the store points at
    // TestDatabase.URL with user root and an empty password.
    Resources.putStringPreference("db.url", TestDatabase.URL);
    Resources.putStringPreference("db.server.username", "root");
    Resources.putStringPreference("db.server.password", "");
  }

  @Test
  void testsTheConnectionAndStoresTheUrlFromItsFields() throws Exception
  {
    DatabaseSetupScreen screen = onEdt(() -> new DatabaseSetupScreen(null));
    List<JTextField> f = fields(screen); // database, host, port, server login, password
    // The first four fields are parsed from TestDatabase.URL and the stored server login; the
    // password field is not compared.
    assertEquals(List.of("belbezo_test", "127.0.0.1", "3306", "root"), f.subList(0, 4).stream().map(JTextField::getText).toList());
    JButton test = components(screen.getDialog(), JButton.class).stream()
        .filter(b -> "Test connection".equals(b.getText())).findFirst().get();

    assertEquals("The connection succeeded", answer(test::doClick, "OK"));
    onEdt(() -> { f.get(0).setText("nosuch"); return null; });
    assertTrue(answer(test::doClick, "OK").contains("nosuch"));

    onEdt(() ->
    {
      f.get(1).setText("dbhost");
      f.get(2).setText("1433");
      f.get(3).setText("sa");
      f.get(4).setText("pw");
      screen.confirm();
      return null;
    });
    assertEquals("jdbc:sqlserver://dbhost:1433;databasename=nosuch;", Resources.getStringPreference("db.url"));
    assertEquals("sa", Resources.getStringPreference("db.server.username"));
    assertEquals("pw", Resources.getStringPreference("db.server.password"));
    Resources.putStringPreference("db.project", ""); // as Main does on every start
    DatabaseLoginScreen login = onEdt(DatabaseLoginScreen::new);
    // The login dialog shows the stored URL as database@host:port, here nosuch@dbhost:1433.
    assertTrue(components(login.getDialog(), JLabel.class).stream().anyMatch(l -> "nosuch@dbhost:1433".equals(l.getText())));
  }

  @Test
  void portMustBeANumberAndWindowsAuthenticationNeedsNoServerLogin() throws Exception
  {
    DatabaseSetupScreen screen = onEdt(() -> new DatabaseSetupScreen(null));
    List<JTextField> f = fields(screen);
    JButton ok = screen.getConfirmPanel().getOkButton();
    // "33o6" holds the letter o, not a digit, so OK must be disabled.
    onEdt(() -> { f.get(2).setText("33o6"); return null; });
    assertFalse(ok.isEnabled());
    onEdt(() ->
    {
      f.get(2).setText("");
      // Index 1 of the first combo is Windows authentication; it disables fields 3 and 4 and
      // re-enables OK.
      components(screen.getDialog(), JComboBox.class).get(0).setSelectedIndex(1);
      return null;
    });
    assertTrue(ok.isEnabled());
    assertFalse(f.get(3).isEnabled() || f.get(4).isEnabled());
    onEdt(() -> { screen.confirm(); return null; });
    assertEquals("jdbc:sqlserver://127.0.0.1;databasename=belbezo_test;integratedSecurity=true;",
        Resources.getStringPreference("db.url"));

    // read back: a host without port, Windows authentication chosen
    DatabaseSetupScreen again = onEdt(() -> new DatabaseSetupScreen(null));
    // Reading the URL back gives an empty port field and index 1 in the combo.
    assertEquals(List.of("belbezo_test", "127.0.0.1", ""), fields(again).subList(0, 3).stream().map(JTextField::getText).toList());
    assertEquals(1, components(again.getDialog(), JComboBox.class).get(0).getSelectedIndex());
  }

  private static List<JTextField> fields(DatabaseSetupScreen screen)
  {
    // An editable combo holds its own JTextField, so those are filtered out and the indices 0 to 4
    // always mean the five setup fields.
    return components(screen.getDialog().getContentPane(), JTextField.class).stream()
        .filter(t -> !(t.getParent() instanceof JComboBox)).toList();
  }
}
