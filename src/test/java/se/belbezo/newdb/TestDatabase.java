package se.belbezo.newdb;

import java.sql.Statement;

import se.belbezo.facilialib.resources.Resources;
import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.sql.BelbezoDatabase;
import se.belbezo.newdb.main.Main;

/**
 * Points the program at the test database that .ci/run makes from the schema (belbezo_test on
 * this machine's MariaDB), and logs in to fresh projects there.
 */
public class TestDatabase
{
  public static final String URL = "jdbc:sqlserver://127.0.0.1:3306;databasename=belbezo_test;";

  static
  {
    Main.init();
    Resources.putStringPreference("db.url", URL);
    Resources.putStringPreference("db.server.username", "root");
    Resources.putStringPreference("db.server.password", "");
  }

  /** Logs in as the system administrator, made as the README says when it is missing. */
  public static DefaultDatabaseModel loginAsAdministrator() throws Exception
  {
    DefaultDatabaseModel model = DefaultDatabaseModel.getModel();
    model.connect(false);
    try (Statement st = BelbezoDatabase.getDatabase().getConnection().createStatement())
    {
      st.executeUpdate("INSERT INTO tblUsers (login, password, name, is_system_administrator) SELECT 'admin', 'admin', "
          + "'Administrator', 1 FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM tblUsers WHERE login='admin')");
    }
    model.login("admin", "admin");
    return model;
  }

  /**
   * Makes a new project and a new user with the given role in it (DatabaseRole.ROLE_...), and logs
   * in as that user, with the project as the current one. The user's login and password are both
   * the returned model's current user's login.
   */
  public static DefaultDatabaseModel loginToNewProject(int role) throws Exception
  {
    String name = "t" + System.nanoTime();
    DefaultDatabaseModel model = loginAsAdministrator();
    model.addProject(name, "test project");
    model.addUser(name, name, "User " + name, "org", name + "@example.org", false);
    DatabaseProject project = model.getAllProjects().stream().filter(p -> p.getName().equals(name)).findFirst().get();
    DatabaseUser user = model.getAllUsers().stream().filter(u -> u.getLogin().equals(name)).findFirst().get();
    model.setRole(user, project, model.getRole(role));
    Resources.putStringPreference("db.project", name);
    if (!model.login(name, name))
    {
      throw new IllegalStateException("login failed for " + name);
    }
    return model;
  }
}
