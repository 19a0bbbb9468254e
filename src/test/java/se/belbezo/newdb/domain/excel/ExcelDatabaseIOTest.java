/*
 * Checks that ExcelDatabaseIO.main connects the shared database on its own after the model has
 * disconnected. Afterwards the default model must find the Normal distribution and the Value type,
 * which are read from the database.
 */
package se.belbezo.newdb.domain.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import se.belbezo.newdb.TestDatabase;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.sql.BelbezoDatabase;

class ExcelDatabaseIOTest
{
  @Test
  void mainInitialisesTheDefaultModelAgainstTheDatabase() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginAsAdministrator();
    model.disconnect();
    // main must connect with the program's settings, not with whatever was used last
    String elsewhere = TestDatabase.URL.replace("belbezo_test", "no_such_database");
    // This connect names a database that does not exist, so it throws SQLException and leaves
    // nothing connected. The connected state checked after main can then come only from main's own
    // connect.
    assertThrows(SQLException.class, () -> BelbezoDatabase.getDatabase().connect(elsewhere, "root", ""));
    ExcelDatabaseIO.main(new String[0]);
    assertTrue(BelbezoDatabase.getDatabase().isConnected());
    assertNotNull(model.getDistribution("Normal", 1));
    assertNotNull(model.getValueType("Value"));
  }
}
