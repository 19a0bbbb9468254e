/*
 * Drives the administrator dialog and the dialogs it opens, on the event thread through onEdt. The
 * first test creates a project and a user through the two create dialogs. It checks that a second
 * user with the same login is refused, then sets the reviewer role in the roles table's combo
 * editor and logs in as that user to check the project and role. The second test selects a project
 * row and runs the clear-project action twice, cancelling and then confirming, and counts that
 * project's units in tblUnits after each run.
 */
package se.belbezo.newdb.gui;

import static org.junit.jupiter.api.Assertions.*;
import static se.belbezo.newdb.TestDatabase.*;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JComboBox;

import org.jdesktop.swingx.JXTable;
import org.junit.jupiter.api.Test;

import se.belbezo.facilialib.resources.Resources;
import se.belbezo.newdb.domain.DatabaseProject;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.sql.BelbezoDatabase;

/** Job 3: Main -admin, through the administrator dialog and the dialogs it opens. */
class DatabaseAdministratorDialogTest
{
  @Test
  void createsAUserAndAProjectAndGivesARoleThenTheUserLogsInToIt() throws Exception
  {
    DefaultDatabaseModel model = loginAsAdministrator();
    // The nanoTime suffix keeps the name new on every run against the shared test database; the
    // same string is used as the project name, the login and the roles table's column header.
    String name = "a" + System.nanoTime();
    DatabaseAdministratorDialog admin = onEdt(DatabaseAdministratorDialog::new);
    onEdt(() ->
    {
      CreateProjectDialog project = new CreateProjectDialog(admin.getDialog());
      project.nameTF.setText(name);
      project.confirm();
      CreateUserDialog user = new CreateUserDialog(admin.getDialog());
      user.loginTF.setText(name);
      user.passwordTF.setText("pw");
      user.nameTF.setText("User " + name);
      user.confirm();
      // refresh comes after both creates so that the roles table gets a row for the new user and a
      // column for the new project, which the search below needs.
      admin.refresh();
      return null;
    });

    // the same login again is refused and the dialog stays open
    CreateUserDialog again = onEdt(() -> new CreateUserDialog(admin.getDialog()));
    onEdt(() -> { again.loginTF.setText(name); again.nameTF.setText("Other"); return null; });
    // The duplicate login is rejected only on confirm: the message text must start with "Failed",
    // and isConfirmed stays false.
    assertTrue(answer(again::confirm, "OK").startsWith("Failed"));
    assertFalse(again.isConfirmed());

    onEdt(() ->
    {
      JXTable roles = admin.rolesT;
      int row = 0;
      // The loop has no bound, so if the user's row is missing, getValueAt fails once row passes
      // the table's row count.
      while (!("User " + name).equals(roles.getValueAt(row, 0)))
      {
        row++;
      }
      // getColumnIndex matches the column identifier and throws IllegalArgumentException when no
      // column carries the project's name.
      int column = roles.getColumnModel().getColumnIndex(name);
      roles.editCellAt(row, column);
      JComboBox<?> box = (JComboBox<?>) roles.getEditorComponent();
      // The loop starts at 1, so the item at index 0 is never chosen or cast to DatabaseRole.
      for (int i = 1; i < box.getItemCount(); i++)
      {
        if (((DatabaseRole) box.getItemAt(i)).getId() == DatabaseRole.ROLE_REVIEWER)
        {
          box.setSelectedIndex(i); // choosing in the editor ends the edit and sets the role
        }
      }
      return null;
    });

    // The stored project preference is emptied, as Main does on each start, and the assertions
    // then expect the user's only project and its reviewer role.
    Resources.putStringPreference("db.project", "");
    assertTrue(model.login(name, "pw"));
    assertEquals(name, model.getCurrentProject().getName());
    assertEquals(DatabaseRole.ROLE_REVIEWER, model.getCurrentRole().getId());
  }

  @Test
  void clearsAProjectsDataOnlyAfterConfirming() throws Exception
  {
    DatabaseProject project = loginToNewProject(DatabaseRole.ROLE_OPERATOR).getCurrentProject();
    BelbezoDatabase.getDatabase().addUnit(project, "m");
    loginAsAdministrator();
    DatabaseAdministratorDialog admin = onEdt(DatabaseAdministratorDialog::new);
    onEdt(() ->
    {
      for (int row = 0; row < admin.projectsT.getRowCount(); row++)
      {
        if (project.getName().equals(admin.projectsT.getValueAt(row, 0)))
        {
          admin.projectsT.setRowSelectionInterval(row, row);
        }
      }
      return null;
    });
    // The clear action is fetched by its key and run with a null event; it acts on the row
    // selected just above.
    Runnable clear = () -> admin.getActionMap().get("clear-project").actionPerformed(null);

    // Cancelling the message that names the project must leave the one unit added earlier; OK then
    // removes it, so the count goes from 1 to 0.
    assertTrue(answer(clear, "Cancel").contains(project.getName()));
    assertEquals(1, units(project));
    answer(clear, "OK");
    assertEquals(0, units(project));
  }

  private static int units(DatabaseProject project) throws Exception
  {
    onEdt(() -> null); // lets the action finish on the event thread
    try (PreparedStatement st = BelbezoDatabase.getDatabase().getConnection()
        .prepareStatement("SELECT COUNT(*) FROM tblUnits WHERE project_id=?"))
    {
      st.setInt(1, project.getId());
      ResultSet rs = st.executeQuery();
      // COUNT(*) always yields exactly one row, so next() is not checked; a project without units
      // gives 0.
      rs.next();
      return rs.getInt(1);
    }
  }
}
