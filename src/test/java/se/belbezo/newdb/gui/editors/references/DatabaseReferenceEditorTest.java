/*
 * Tests the reference editor and the model's refusal to delete a reference in use, in one fresh
 * project. A reference is created and then renamed in the editor, while a listener records the row
 * index carried by the reference-updated event. The reference is then attached to a definition, so
 * deleting it must throw, and a reload confirms the edited reference survives.
 */
package se.belbezo.newdb.gui.editors.references;

import static org.junit.jupiter.api.Assertions.*;
import static se.belbezo.newdb.TestDatabase.onEdt;
import static se.belbezo.newdb.TestDatabase.showModal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.newdb.TestDatabase;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseEvent;
import se.belbezo.newdb.domain.DatabaseListener;
import se.belbezo.newdb.domain.DatabaseReference;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DefaultDatabaseModel;

/** Job 11: a reference is made and edited in the editor; while in use it is not deleted. */
@Timeout(120)
class DatabaseReferenceEditorTest
{
  @Test
  void referenceInUseIsNotDeleted() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_ADMINISTRATOR);
    DatabaseReferenceEditor editor = onEdt(DatabaseReferenceEditor::new);
    // The id -1 and the null fields give an empty reference for the editor to fill.
    showModal(editor, () -> editor.createValue(model, new DatabaseReference(-1, null, null, null)));
    onEdt(() -> {
      // readValues fills the panel with the name and description, as if typed.
      editor.panel.readValues("Smith 2001", "Sorption data");
      editor.confirm();
      return null;
    });
    DatabaseReference ref = model.getReference("Smith 2001");
    // A one-element array lets the lambda assign the result; -2 stays if no update event arrives.
    int[] told = { -2 };
    // Only TYPE_REFERENCE_UPDATED events set the value, to the event's index; any other event
    // keeps the previous value.
    DatabaseListener listener = e -> told[0] = e.getType() == DatabaseEvent.TYPE_REFERENCE_UPDATED ? e.getIndex() : told[0];
    model.addDatabaseListener(listener);
    showModal(editor, () -> editor.editValue(model, ref));
    onEdt(() -> {
      editor.panel.readValues("Smith 2001a", "Sorption data, revised");
      editor.confirm();
      return null;
    });
    model.removeDatabaseListener(listener);
    // The update is told with the reference's row among the references.
    assertEquals(0, model.getReferences().indexOf(ref));
    assertEquals(0, told[0]);

    DatabaseDefinition kd = model.createDefinition("Kd", model.createUnit("m"), new ArrayList<>(), new HashMap<>());
    // Attaching the reference to Kd puts it in use, which is the condition for the refused delete
    // below.
    model.setReferences(kd, List.of(ref));
    // Refused, with the database's reason for the user.
    DatabaseException refused = assertThrows(DatabaseException.class, () -> model.deleteReference(ref));
    // The cause's message is also passed as the assertion message, so a failure shows the text the
    // database gave.
    assertTrue(refused.getCause().getMessage().contains("in use"), refused.getCause().getMessage());
    model.refreshCurrentProject();
    // After the reload the reference is found under its edited name with its edited description,
    // so the refused delete removed nothing.
    assertEquals("Sorption data, revised", model.getReference("Smith 2001a").getDescription());
  }
}
