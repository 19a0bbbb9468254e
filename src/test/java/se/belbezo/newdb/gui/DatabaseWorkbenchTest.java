/*
 * Tests the main window after login. The first test gives one user the operator role in one
 * project and reviewer in a second, then opens the workbench. It checks the title, eight filled
 * tabs, the status bar's project selector and role label, and that an operator's double-click on
 * an index list opens no dialog. It then checks that choosing the second project switches both
 * project and role, and that the exit handler disconnects. The second test makes a login fail
 * against a missing database, checks that searching is left false, and then records the
 * "searching" events of a good login.
 */
package se.belbezo.newdb.gui;

import static org.junit.jupiter.api.Assertions.*;
import static se.belbezo.newdb.TestDatabase.*;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXStatusBar;
import org.jdesktop.swingx.JXTable;
import org.junit.jupiter.api.Test;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.workbench.Workbench;
import se.belbezo.facilialib.resources.Resources;
import se.belbezo.newdb.domain.DatabaseIndexList.IndexListType;
import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.sql.BelbezoDatabase;

/** Job 4: the main window after login. */
class DatabaseWorkbenchTest
{
  @Test
  void showsItsViewsInTabsAndTheProjectSelectorSwitchesProject() throws Exception
  {
    DefaultDatabaseModel model = loginToNewProject(DatabaseRole.ROLE_OPERATOR);
    DatabaseUser user = model.getCurrentUser();
    String first = model.getCurrentProject().getName();
    String second = first + "b";
    // Adding a project and setting a role need the administrator login; the user logs in again
    // afterwards, with their login as the password.
    loginAsAdministrator();
    model.addProject(second, "second project");
    DatabaseProject project = model.getAllProjects().stream().filter(p -> p.getName().equals(second)).findFirst().get();
    model.setRole(user, project, model.getRole(DatabaseRole.ROLE_REVIEWER));
    // Storing the first project's name makes the login open the operator project, so the role
    // label starts as Operator.
    Resources.putStringPreference("db.project", first);
    assertTrue(model.login(user.getLogin(), user.getLogin()));

    DatabaseWorkbench workbench = onEdt(DatabaseWorkbench::getWorkbench);
    JFrame frame = Workbench.getFrame();
    assertEquals(workbench.createTitle(), frame.getTitle());
    JTabbedPane tabs = (JTabbedPane) Workbench.getViewManager().getViewport();
    assertEquals(8, tabs.getTabCount());
    assertTrue(IntStream.range(0, tabs.getTabCount()).allMatch(i -> tabs.getComponentAt(i) != null));

    JXStatusBar status = components(frame.getContentPane(), JXStatusBar.class).get(0);
    JComboBox<?> projects = components(status, JComboBox.class).get(0);
    // The user has roles in exactly these two projects, so the selector lists two items.
    assertEquals(2, projects.getItemCount());
    // The label joins the user's name and the role in parentheses with no space between them.
    assertTrue(components(status, JLabel.class).stream().anyMatch(l -> (user.getName() + "(Operator)").equals(l.getText())));

    // An operator may not edit index lists: a double-click on one opens no editor.
    model.addIndexList("Zones", IndexListType.NONE, null, null, List.of());
    JXTable table = components((Container) tabs.getComponentAt(tabs.indexOfTab(Labels.DEPENDENCIES)), JXTable.class).get(0);
    // The click is queued rather than awaited, so a modal editor, if it opened, would not block
    // the test thread before the window check below.
    SwingUtilities.invokeLater(() -> {
      table.setRowSelectionInterval(0, 0);
      // The arguments give a left-button event at x 5, y 5 with a click count of 2, which is a
      // double-click inside the selected row 0.
      table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
    });
    assertFalse(onEdt(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing())));
    onEdt(() ->
    {
      // The item is the DatabaseProject found through getAllProjects; selecting it must make
      // second the current project with the Reviewer label.
      projects.setSelectedItem(project);
      return null;
    });
    assertEquals(second, model.getCurrentProject().getName());
    assertTrue(components(status, JLabel.class).stream().anyMatch(l -> (user.getName() + "(Reviewer)").equals(l.getText())));

    // closing the window disconnects
    assertTrue(workbench.createExitHandler().exit());
    assertFalse(BelbezoDatabase.getDatabase().isConnected());
  }

  @Test
  void activityIsToldAsSearchesStartAndEndAlsoAfterAFailedConnect() throws Exception
  {
    DefaultDatabaseModel model = loginAsAdministrator();
    model.disconnect();
    // Setup… pointed at a database that isn't there
    Resources.putStringPreference("db.url", URL.replace("belbezo_test", "no_such_database"));
    try
    {
      assertThrows(DatabaseException.class, () -> model.login("admin", "admin"));
    }
    finally
    {
      Resources.putStringPreference("db.url", URL);
    }
    // A connect that throws must not leave the model reporting an ongoing search.
    assertFalse(model.isSearching());

    List<Object> told = new ArrayList<>();
    // New values are recorded in order; only the first (true) and the last (false) are checked, so
    // toggles in between are allowed.
    PropertyChangeListener listener = e -> told.add(e.getNewValue());
    model.addPropertyChangeListener("searching", listener);
    loginAsAdministrator();
    model.removePropertyChangeListener("searching", listener);
    assertFalse(told.isEmpty());
    assertEquals(true, told.get(0));
    assertEquals(false, told.get(told.size() - 1));
  }
}
