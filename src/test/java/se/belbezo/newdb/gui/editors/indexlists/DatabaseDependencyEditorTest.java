/*
 * Tests the index-list editor and view against a fresh project created for each test. Each dialog
 * is opened with showModal, then its fields, confirm and cancel are driven inside onEdt so Swing
 * components are touched on the event thread. Stored results are checked afterwards on the test
 * thread, mostly after refreshCurrentProject, and once by counting rows in tblIndexes with SQL.
 * The names helper gives a list's indices in stored order, which every order assertion compares
 * against.
 */
package se.belbezo.newdb.gui.editors.indexlists;

import static org.junit.jupiter.api.Assertions.*;
import static se.belbezo.newdb.TestDatabase.onEdt;
import static se.belbezo.newdb.TestDatabase.showModal;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;

import org.jdesktop.swingx.JXTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.belbezo.newdb.TestDatabase;
import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseIndexList.IndexListType;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.sql.BelbezoDatabase;
import se.belbezo.newdb.gui.view.indexlists.DatabaseIndexListView;

/**
 * Job 10: a SUBSET index list of a parent is made in the editor and gets a new index; typed
 * indices sort by name and are stored once; the dependencies view without a model is empty.
 */
@Timeout(120)
class DatabaseDependencyEditorTest
{
  @Test
  void subsetOfAParentGetsANewIndex() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_ADMINISTRATOR);
    // Nuclides is created before anything else, so the list saved by the editor is expected at
    // position 1 of getIndexLists.
    DatabaseIndexList nuclides = model.addIndexList("Nuclides", IndexListType.NONE, null, null,
        List.of(model.createIndex("Cs137"), model.createIndex("Sr90")));
    DatabaseDependencyEditor editor = onEdt(DatabaseDependencyEditor::new);

    showModal(editor, () -> editor.createValue(model, new DatabaseIndexList()));
    onEdt(() -> {
      editor.nameTF.setText("Leaching");
      editor.typeCB.setSelectedItem(IndexListType.SUBSET);
      editor.parentCB.setSelectedItem(nuclides);
      // Column 0 of the indices table holds the checkbox, and row 1 is Sr90 here, so Sr90 is the
      // only index picked, as the assertion below expects.
      editor.indicesL.getModel().setValueAt(true, 1, 0);
      editor.confirm();
      return null;
    });
    // Position 1 relies on the new list coming after Nuclides in the model's list order.
    DatabaseIndexList subset = model.getIndexLists().get(1);
    assertEquals(List.of("Sr90"), names(subset));

    // Edited after a NONE list, the subset still keeps its parent fixed.
    showModal(editor, () -> editor.editValue(model, nuclides));
    // Cancelling is enough, because opening the NONE list already loads its settings into the
    // reused editor before the subset is opened.
    onEdt(() -> { editor.cancel(); return null; });
    showModal(editor, () -> editor.editValue(model, subset));
    onEdt(() -> {
      // The parent box is disabled for a stored subset, so the parent cannot change while its
      // indices are edited.
      assertFalse(editor.parentCB.isEnabled());
      // Checking row 0 adds Cs137, and the expected read-back order puts it after Sr90, which was
      // picked first.
      editor.indicesL.getModel().setValueAt(true, 0, 0);
      editor.confirm();
      return null;
    });
    // The project is reloaded so the checks see what the database holds rather than the objects
    // the editor changed.
    model.refreshCurrentProject();
    DatabaseIndexList read = model.getIndexLists().stream().filter(l -> l.getName().equals("Leaching")).findFirst().get();
    assertEquals(IndexListType.SUBSET, read.getType());
    assertEquals("Nuclides", read.getParent().getName());
    assertEquals(List.of("Sr90", "Cs137"), names(read));
  }

  @Test
  void dependenciesViewWithoutAModelIsEmpty() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_ADMINISTRATOR);
    model.addIndexList("Nuclides", IndexListType.NONE, null, null, List.of(model.createIndex("Cs137")));
    DatabaseIndexListView view = onEdt(DatabaseIndexListView::new);
    JXTable table = onEdt(() -> TestDatabase.components(view.getViewComponent(), JXTable.class).get(0));
    assertEquals(1, table.getRowCount());
    // As when there is no default model.
    onEdt(() -> { view.setDatabaseModel(null); return null; });
    // Setting a null model must empty the table instead of leaving the old rows.
    assertEquals(0, table.getRowCount());
  }

  @Test
  void typedIndicesSortByNameAndAreStoredOnceWhenTheFirstSaveFails() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_ADMINISTRATOR);
    DatabaseDependencyEditor editor = onEdt(DatabaseDependencyEditor::new);
    showModal(editor, () -> editor.createValue(model, new DatabaseIndexList()));
    onEdt(() -> {
      // The 300 extra characters make the name longer than the database accepts, so the first
      // confirm fails.
      editor.nameTF.setText("Zones" + "s".repeat(300));
      for (String name : List.of("Pu239", "Am241"))
      {
        editor.newIndexTF.setText(name);
        // postActionEvent fires the field's action as pressing Enter would, adding each typed name
        // as an index row.
        editor.newIndexTF.postActionEvent();
      }
      // Column 1 holds the names, and one toggle sorts it ascending, so view row 0 is Am241 even
      // though Pu239 was typed first.
      editor.indicesL.toggleSortOrder(1);
      assertEquals("Am241", String.valueOf(editor.indicesL.getValueAt(0, 1)));
      return null;
    });
    // The name is longer than the database takes: nothing is saved and the dialog stays open.
    assertTrue(TestDatabase.answer(editor::confirm, "OK").contains("too long"));
    // With a name short enough, the second confirm on the same open dialog saves the list.
    onEdt(() -> { editor.nameTF.setText("Zones"); editor.confirm(); return null; });

    DatabaseIndexList zones = model.getIndexLists().stream().filter(l -> l.getName().equals("Zones")).findFirst().get();
    // The stored order is the typing order, not the sorted order shown in the table.
    assertEquals(List.of("Pu239", "Am241"), names(zones));
    try (PreparedStatement st = BelbezoDatabase.getDatabase().getConnection()
        .prepareStatement("SELECT COUNT(*) FROM tblIndexes WHERE project_id=?"))
    {
      st.setInt(1, model.getCurrentProject().getId());
      ResultSet rs = st.executeQuery();
      rs.next();
      // Exactly two index rows for the project show that the failed save stored nothing, so each
      // index is saved once.
      assertEquals(2, rs.getInt(1));
    }
  }

  /**
   * Maps a list's indices to their names, keeping the list's order.
   */
  static List<String> names(DatabaseIndexList list)
  {
    return list.getIndices().stream().map(DatabaseIndex::getName).collect(Collectors.toList());
  }
}
