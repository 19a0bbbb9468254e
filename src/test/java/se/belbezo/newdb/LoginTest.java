package se.belbezo.newdb;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DefaultDatabaseModel;

class LoginTest
{
  @Test
  void operatorLogsInToItsProject() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_OPERATOR);
    assertTrue(DefaultDatabaseModel.isLoggedIn());
    assertNotNull(model.getCurrentProject());
    String login = model.getCurrentUser().getLogin();
    assertEquals(login, model.getCurrentProject().getName());
    assertFalse(model.login(login, "wrong"));
    assertFalse(DefaultDatabaseModel.isLoggedIn());
  }
}
