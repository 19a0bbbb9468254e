/*
 * Tests the definition editor, the definitions view, and name validation in the model, each
 * against a fresh project. Editor steps open the dialog with showModal and then fill fields and
 * confirm or cancel inside onEdt; the same editor instance is reused for every dialog, so state
 * carried from one dialog to the next is checked as well. Stored results are read back after
 * refreshCurrentProject. The validation test calls the model directly and separates errors, from
 * hasErrors, from warnings, from isEmpty.
 */
package se.belbezo.newdb.gui.editors.parameters;

import static org.junit.jupiter.api.Assertions.*;
import static se.belbezo.newdb.TestDatabase.onEdt;
import static se.belbezo.newdb.TestDatabase.showModal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.jdesktop.swingx.JXTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.belbezo.facilialib.domain.common.UnitFactory;
import se.belbezo.newdb.TestDatabase;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseIndexList.IndexListType;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.gui.view.definitions.DatabaseDefinitionView;

/**
 * Job 9: a definition is made and edited in the editor; names are validated; the definitions view
 * without a model is empty.
 */
@Timeout(120)
class DatabaseDefinitionEditorTest
{
  @Test
  void definitionWithTwoDependenciesIsCreatedAndEdited() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_ADMINISTRATOR);
    // The editor is created before the index lists exist, so its dependency boxes must pick up
    // lists added later.
    DatabaseDefinitionEditor editor = onEdt(DatabaseDefinitionEditor::new);
    // New… offers the index lists made after the editor.
    DatabaseIndexList nuclides = model.addIndexList("Nuclides", IndexListType.NONE, null, null, List.of(model.createIndex("Cs137")));
    DatabaseIndexList zones = model.addIndexList("Zones", IndexListType.NONE, null, null, List.of(model.createIndex("North")));

    showModal(editor, () -> editor.createValue(model, new DatabaseDefinition()));
    onEdt(() -> {
      editor.nameTF.setText("Kd");
      editor.fullNameTF.setText("Distribution coefficient");
      // The unit is given by name through UnitFactory, and the read-back compares it by the same
      // name.
      editor.unitCB.setUnit(UnitFactory.getUnit("m3/kg"));
      editor.firstDependencyCB.setSelectedItem(nuclides);
      editor.secondDependencyCB.setSelectedItem(zones);
      editor.confirm();
      return null;
    });
    model.refreshCurrentProject();
    // The project has only this definition, so position 0 is Kd.
    DatabaseDefinition kd = model.getDefinitions().get(0);
    assertEquals("Kd", kd.getName());
    assertEquals("Distribution coefficient", kd.getFullName());
    assertEquals("m3/kg", kd.getUnit().getName());
    // The dependencies come back in box order: the first box's list, then the second box's list.
    assertEquals(List.of("Nuclides", "Zones"), kd.getIndexLists().stream().map(DatabaseIndexList::getName).collect(Collectors.toList()));

    // A new dialog starts without the last dependencies, and refuses the taken name.
    showModal(editor, () -> editor.createValue(model, new DatabaseDefinition()));
    onEdt(() -> {
      // Both boxes must be cleared even though the same editor just saved Kd with both set.
      assertNull(editor.firstDependencyCB.getSelectedItem());
      assertNull(editor.secondDependencyCB.getSelectedItem());
      editor.nameTF.setText("Kd");
      // OK is disabled as soon as the typed name is taken, without pressing it.
      assertFalse(editor.getConfirmPanel().getOkButton().isEnabled());
      editor.cancel();
      return null;
    });

    // Edited: a new full name, and the second dependency dropped.
    DatabaseDefinition stored = kd;
    // stored is used because kd is reassigned below, and a lambda can only capture an effectively
    // final variable.
    showModal(editor, () -> editor.editValue(model, stored));
    onEdt(() -> {
      // The edit dialog loads the stored dependencies into the boxes, so Zones appears in the
      // second box.
      assertEquals("Zones", editor.secondDependencyCB.getSelectedItem().toString());
      editor.fullNameTF.setText("Sorption coefficient");
      // A null selection in the second box removes that dependency when the edit is saved.
      editor.secondDependencyCB.setSelectedItem(null);
      editor.confirm();
      return null;
    });
    model.refreshCurrentProject();
    // The definition is fetched again after the refresh; the object held before it is not relied
    // on to show the edit.
    kd = model.getDefinitions().get(0);
    assertEquals("Sorption coefficient", kd.getFullName());
    assertEquals(List.of("Nuclides"), kd.getIndexLists().stream().map(DatabaseIndexList::getName).collect(Collectors.toList()));
  }

  @Test
  void definitionsViewWithoutAModelIsEmpty() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_ADMINISTRATOR);
    model.createDefinition("Kd", model.createUnit("m"), new ArrayList<>(), new HashMap<>());
    DatabaseDefinitionView view = onEdt(DatabaseDefinitionView::new);
    JXTable table = onEdt(() -> TestDatabase.components(view.getViewComponent(), JXTable.class).get(0));
    // The view lists the one definition made above.
    assertEquals(1, table.getRowCount());
    // As when there is no default model.
    onEdt(() -> { view.setDatabaseModel(null); return null; });
    assertEquals(0, table.getRowCount());
  }

  @Test
  void namesAreValidated() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_ADMINISTRATOR);
    model.createDefinition("Kd", model.createUnit("m"), new ArrayList<>(), new HashMap<>());
    // An existing name is an error.
    assertTrue(model.validateDefinitionName("Kd").hasErrors());
    // A name starting with a digit is an error.
    assertTrue(model.validateDefinitionName("1kd").hasErrors());
    // A name containing a space is an error.
    assertTrue(model.validateDefinitionName("k d").hasErrors());
    // A first word that differs from "Kd" only in case is a warning, not an error.
    assertFalse(model.validateDefinitionName("kd_soil").hasErrors());
    // A report with no errors that is still not empty holds only warnings.
    assertFalse(model.validateDefinitionName("kd_soil").isEmpty());
    // An empty word between two underscores is no error (it used to throw).
    assertTrue(model.validateDefinitionName("Q__d").isEmpty());
    // Index list names accept an empty word between underscores too.
    assertFalse(model.validateIndexListName("Zone__North").hasErrors());
  }
}
