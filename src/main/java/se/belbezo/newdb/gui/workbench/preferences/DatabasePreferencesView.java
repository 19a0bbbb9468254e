/*
 * Preference page for the database connection. It shows the database name derived from the stored
 * URL and lets the user edit the stored user name and password. createComponents builds the
 * fields, and createView lays them out with a button that opens the database setup dialog.
 * readValues fills the fields from preferences and storeValues writes them back. createComponents
 * must run before the other methods, because they all use the fields it creates. Only the user
 * name and password are written; the URL is read here but never stored.
 */
package se.belbezo.newdb.gui.workbench.preferences;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.workbench.ActionRepository;
import se.belbezo.facilialib.gui.workbench.preferences.PreferencesNodeView;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.facilialib.resources.Resources;
import se.belbezo.newdb.gui.DatabaseLoginScreen;
import se.belbezo.newdb.gui.DatabaseSetupScreen;

public class DatabasePreferencesView extends AbstractPanel implements PreferencesNodeView
{
  private JLabel databaseL;
  private JTextField userTF;
  private JPasswordField passwordTF;


  @Override
  public void createComponents()
  {
    databaseL = ComponentFactory.createLabel();
    userTF = ComponentFactory.createTextField();
    passwordTF = ComponentFactory.createPasswordField();
  }

  public void readValues()
  {
    String url = Resources.getStringPreference("db.url");
    String user = Resources.getStringPreference("db.username");
    String passwd = Resources.getStringPreference("db.password");

    databaseL.setText(DatabaseLoginScreen.getDatabaseName(url));
    userTF.setText(user);
    passwordTF.setText(passwd);
  }

  public void revertToDefaults()
  {
    // The URL still comes from the stored preference, while the credentials come from the defaults
    // bundle. Reverting therefore resets the user name and password but not which database is
    // shown.
    String url = Resources.getStringPreference("db.url");
    String user = Resources.getDefaultString("db.username");
    String passwd = Resources.getDefaultString("db.password");

    String name = DatabaseLoginScreen.getDatabaseName(url);
    // When a name is derived, the label keeps its current text; only the no-database case replaces
    // it with a message.
    if (name == null)
    {
      databaseL.setText(BelbezoLibMessages.getString("DatabasePreferencesView.NoDatabaseLabel"));
    }

    userTF.setText(user);
    passwordTF.setText(passwd);
  }

  public void storeValues()
  {
    Resources.putStringPreference("db.username", userTF.getText());
    Resources.putStringPreference("db.password", passwordTF.getText());
  }

  public JPanel buildPanel()
  {
    return (JPanel)getView();
  }

  @Override
  public JPanel createView()
  {
    // Five columns: right-aligned labels at least 40 dlu wide, a 3 dlu gap, fields at least 150
    // dlu wide, another gap and a preferred-width column. Appending each field with span 3 makes
    // it cover the field, gap and last columns.
    FormLayout layout = new FormLayout("right:max(40dlu;pref), 3dlu, max(150dlu;pref), 3dlu, pref", "");
    DefaultFormBuilder builder = new DefaultFormBuilder(layout);

    builder.setDefaultDialogBorder();
    builder.appendSeparator(BelbezoLibMessages.getString("DatabasePreferencesView.ParameterDatabaseSeparator"));

    builder.append(Labels.DATABASE, databaseL, 3);
    builder.nextLine();
    builder.append(Labels.USER_NAME, userTF, 3);
    builder.nextLine();
    builder.append(Labels.PASSWORD, passwordTF, 3);
    builder.nextLine();

    // Empty label text and a blank label fill the first two cells, so the setup button lands in
    // the last column.
    builder.append("", ComponentFactory.createLabel(), ComponentFactory.createButton(new SetupDatabaseAction()));

    return builder.getPanel();
  }

  public class SetupDatabaseAction extends AbstractAction
  {
    public SetupDatabaseAction()
    {
      ActionRepository.decorate(this, "SetupDatabaseAction");
    }

    @Override
    public void actionPerformed(ActionEvent ae)
    {
      DatabaseSetupScreen screen = new DatabaseSetupScreen(getWindow());
      screen.showDialog();
    }
  }
}
