/*
 * Drives the instance editor through creating and then retagging one instance of the Depth
 * definition, checking the stored tags after each confirm. The tags helper clears the database
 * caches and reloads the instances, so it reads from the database, and it asserts that exactly one
 * instance exists. The alpha tag exists in the project but is never picked, so only typed tags may
 * appear.
 */
package se.belbezo.newdb.gui.editors.instances;

import static org.junit.jupiter.api.Assertions.*;
import static se.belbezo.newdb.TestDatabase.onEdt;
import static se.belbezo.newdb.TestDatabase.showModal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.belbezo.newdb.TestDatabase;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DatabaseTag;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.sql.BelbezoDatabase;

/** Job 6: an instance is made and retagged in the editor, whose tag box starts empty each time. */
@Timeout(120)
class DatabaseInstanceEditorTest
{
  @Test
  void instanceIsMadeAndRetaggedWithTypedTagsOnly() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_OPERATOR);
    DatabaseDefinition depth = model.createDefinition("Depth", model.createUnit("m"), new ArrayList<>(), new HashMap<>());
    // This tag exists in the project but is never added, so its absence from the results shows
    // that only typed tags are stored.
    model.createTag("alpha");
    DatabaseInstanceEditor editor = onEdt(DatabaseInstanceEditor::new);

    showModal(editor, () -> editor.createValue(model, new DatabaseInstance()));
    onEdt(() -> {
      // Text left in the box would become a tag when the box loses focus.
      assertNull(editor.tagP.getComboBox().getSelectedItem());
      editor.tagP.addItem("beta");
      editor.confirm();
      return null;
    });
    // Only beta is stored; alpha, though it exists in the project, is not attached.
    assertEquals(List.of("beta"), tags(model, depth));

    DatabaseInstance made = model.getInstances(depth).get(0);
    showModal(editor, () -> editor.editValue(model, made));
    onEdt(() -> {
      assertNull(editor.tagP.getComboBox().getSelectedItem());
      // Removing beta and adding gamma must replace the tag set, not add to it.
      editor.tagP.removeItem("beta");
      editor.tagP.addItem("gamma");
      editor.confirm();
      return null;
    });
    assertEquals(List.of("gamma"), tags(model, depth));
  }

  static List<String> tags(DefaultDatabaseModel model, DatabaseDefinition definition) throws Exception
  {
    // Clearing the caches forces the following read to go to the database instead of returning
    // cached instances.
    BelbezoDatabase.getDatabase().clearCaches();
    List<DatabaseInstance> instances = model.getInstances(definition);
    assertEquals(1, instances.size());
    return instances.get(0).getTags().stream().map(DatabaseTag::getName).collect(Collectors.toList());
  }
}
