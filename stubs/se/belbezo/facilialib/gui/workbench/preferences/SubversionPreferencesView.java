/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.workbench.preferences;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import se.belbezo.facilialib.resources.Resources;

/**
 * Preferences page of the Subversion repository: its URL (http(s)://, svn:// or file://), the
 * user and the password, kept as the preferences svn.url, svn.username and svn.password.
 */
public class SubversionPreferencesView implements PreferencesNodeView
{
  public static final String URL = "svn.url";
  public static final String USER_NAME = "svn.username";
  public static final String PASSWORD = "svn.password";

  private final JTextField urlTF = new JTextField();
  private final JTextField userTF = new JTextField();
  private final JPasswordField passwordTF = new JPasswordField();
  private JPanel panel;

  public void readValues()
  {
    urlTF.setText(Resources.getStringPreference(URL, ""));
    userTF.setText(Resources.getStringPreference(USER_NAME, ""));
    passwordTF.setText(Resources.getStringPreference(PASSWORD, ""));
  }

  public void storeValues()
  {
    Resources.putStringPreference(URL, urlTF.getText().trim());
    Resources.putStringPreference(USER_NAME, userTF.getText());
    Resources.putStringPreference(PASSWORD, new String(passwordTF.getPassword()));
  }

  public void revertToDefaults()
  {
    urlTF.setText(valueOf(Resources.getDefaultString(URL)));
    userTF.setText(valueOf(Resources.getDefaultString(USER_NAME)));
    passwordTF.setText(valueOf(Resources.getDefaultString(PASSWORD)));
  }

  private static String valueOf(String s)
  {
    return s != null ? s : "";
  }

  public JPanel buildPanel()
  {
    if (panel == null)
    {
      DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:max(40dlu;pref), 3dlu, max(200dlu;pref)", ""));
      builder.setDefaultDialogBorder();
      builder.appendSeparator("Subversion repository");
      builder.append("URL", urlTF);
      builder.nextLine();
      builder.append("User name", userTF);
      builder.nextLine();
      builder.append("Password", passwordTF);
      panel = builder.getPanel();
    }
    return panel;
  }
}
