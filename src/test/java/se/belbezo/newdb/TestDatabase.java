package se.belbezo.newdb;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import se.belbezo.facilialib.gui.component.AbstractDialog;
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

  /** Runs the task on the event thread and hands back its result, or throws what it threw. */
  public static <T> T onEdt(Callable<T> task) throws Exception
  {
    FutureTask<T> future = new FutureTask<>(task);
    SwingUtilities.invokeAndWait(future);
    try
    {
      return future.get();
    }
    catch (ExecutionException e)
    {
      if (e.getCause() instanceof Error)
      {
        throw (Error) e.getCause();
      }
      throw (Exception) e.getCause();
    }
  }

  /** Shows a modal dialog from the event thread (show opens it) and returns once it is on screen. */
  public static void showModal(AbstractDialog dialog, Runnable show) throws InterruptedException
  {
    SwingUtilities.invokeLater(show);
    while (!dialog.getDialog().isShowing())
    {
      Thread.sleep(50);
    }
  }

  /** The components of the given type inside the container, in the order they were added. */
  public static <T> List<T> components(Container container, Class<T> type)
  {
    List<T> found = new ArrayList<>();
    for (Component c : container.getComponents())
    {
      if (type.isInstance(c))
      {
        found.add(type.cast(c));
      }
      if (c instanceof Container)
      {
        found.addAll(components((Container) c, type));
      }
    }
    return found;
  }

  /**
   * Runs the action on the event thread, waits for the message or question it shows in an option
   * pane, presses the pane's button with the given text and returns the text shown.
   */
  public static String answer(Runnable action, String button) throws Exception
  {
    SwingUtilities.invokeLater(action);
    for (int i = 0; i < 400; i++)
    {
      for (Window window : Window.getWindows())
      {
        List<JOptionPane> panes = window.isShowing() ? components(window, JOptionPane.class) : List.of();
        if (!panes.isEmpty())
        {
          Object message = panes.get(0).getMessage();
          String text = message instanceof Container ? components((Container) message, JTextComponent.class)
              .stream().map(JTextComponent::getText).collect(Collectors.joining("\n")) : String.valueOf(message);
          JButton b = components(panes.get(0), JButton.class).stream().filter(x -> button.equals(x.getText())).findFirst().get();
          onEdt(() -> { b.doClick(); return null; });
          return text;
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("nothing was shown");
  }
}
