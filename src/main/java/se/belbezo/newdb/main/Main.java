/*
 * Starts the database application. It sets the system look and feel, configures the resource
 * library and resets two database preferences. It then shows the login dialog until the user
 * cancels or a login succeeds. A -admin argument is passed on to the database initializer.
 */
package se.belbezo.newdb.main;

import java.util.Arrays;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import se.belbezo.facilialib.resources.Resources;
import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.math.common.DistributionParser;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.gui.DatabaseLoginScreen;
import se.belbezo.newdb.gui.dialogs.DatabaseInitializer;

public class Main
{
    public static void main(String[] args) throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException
    {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

      DistributionParser.getInstance().setClassic(false);
      
      init();

      boolean admin = Arrays.asList(args).contains("-admin");
      
      // These resets happen on every start, before the dialog is first shown.
      Resources.putBooleanPreference("db.disableSetup", false);
      Resources.putStringPreference("db.project", "");

      DatabaseLoginScreen screen = new DatabaseLoginScreen();

      // Each pass shows the dialog. An empty login name shows it again with no error, while a
      // failed login sets an error message for the next pass.
      do
      {
        screen.showDialog();
      
        if (screen.isConfirmed())
        {
          String login = screen.getName();
          String pass = screen.getPassword();
    
          if (!StringUtil.isEmpty(login))
          {
            //now create database model and configure it
            new DatabaseInitializer(login, pass, admin);
                
            // The initializer instance is not kept; success is read afterwards from
            // DefaultDatabaseModel.
            if (!DefaultDatabaseModel.isLoggedIn())
            {
              screen.setError("Failed to login");
            }
          }
        }
        
      }
      while (screen.isConfirmed() && !DefaultDatabaseModel.isLoggedIn());
    }

    public static void init()
    {
      // defines the application name and the prefix of the application folder
      Resources.setApplicationName("Belbezo DB");
      Resources.setApplicationPrefix("belbezo_db_prefs");

      Resources.setPackagePrefix("se.belbezo.facilialib");

      // defines the path to the default bundle
      Resources.setDefaultBundlePath("se.belbezo.facilialib.resources.DefaultsBundle");

      Resources.updateLibraryPath();
    }
}
