package se.belbezo.newdb.gui.view.history;

import static org.junit.jupiter.api.Assertions.*;
import static se.belbezo.newdb.TestDatabase.onEdt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.belbezo.newdb.TestDatabase;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseHistory;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DefaultDatabaseModel;

/** Job 13: adding and deleting a definition show as events in the history view, once each. */
@Timeout(120)
class DatabaseHistoryViewTest
{
  @Test
  void addingAndDeletingADefinitionShowAsEvents() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_ADMINISTRATOR);
    long start = System.currentTimeMillis() / 1000 * 1000;
    DatabaseDefinition kd = model.createDefinition("Kd", model.createUnit("m"), new ArrayList<>(), new HashMap<>());
    model.removeDefinition(kd);
    String user = model.getCurrentUser().getName();

    DatabaseHistoryView view = onEdt(DatabaseHistoryView::new);
    // Shown twice: the second showing reads the events again instead of adding them once more.
    for (int shown = 0; shown < 2; shown++)
    {
      onEdt(() -> {
        view.notifyAboutToShow();
        return null;
      });
      while (onEdt(() -> view.historyTableModel.getRowCount()) < 2)
      {
        Thread.sleep(50);
      }
      Thread.sleep(500);
      List<String> rows = onEdt(() -> {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < view.historyTableModel.getRowCount(); i++)
        {
          DatabaseHistory h = view.historyTableModel.getBeanAt(i);
          texts.add(h.getEventType().getName() + " " + h.getText() + " " + h.getUser().getName());
          // Each event keeps its time of day, so none lies before the second the test began.
          assertFalse(h.getDate().getTime() < start, h.getDate() + " is before the test");
        }
        texts.sort(null);
        return texts;
      });
      assertEquals(List.of("Definition created Kd " + user, "Definition deleted Kd " + user), rows);
    }
  }
}
