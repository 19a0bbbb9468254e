package se.belbezo.newdb.gui.editors.entries;

import static org.junit.jupiter.api.Assertions.*;
import static se.belbezo.newdb.TestDatabase.components;
import static se.belbezo.newdb.TestDatabase.onEdt;
import static se.belbezo.newdb.TestDatabase.showModal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.math.common.DistributionParser;
import se.belbezo.newdb.TestDatabase;
import se.belbezo.newdb.domain.DatabaseCollection;
import se.belbezo.newdb.domain.DatabaseEntry;
import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DatabaseValue;
import se.belbezo.newdb.domain.DatabaseValueType;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.sql.BelbezoDatabase;

/** Job 7: an entry's number and distribution, and its time series edited twice, are stored and read back. */
@Timeout(120)
class DatabaseEntryEditorTest
{
  @Test
  void numberDistributionAndTimeSeriesAreStoredAndReadBack() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_OPERATOR);
    DatabaseInstance instance = model.createInstance(
        model.createDefinition("Rate", model.createUnit("m"), new ArrayList<>(), new HashMap<>()), GUID.create(),
        new ArrayList<>(), null);
    DatabaseEntry entry = model.createEntryFor(instance, new DatabaseIndex[0]);
    Map<DatabaseValueType, DatabaseValue> values = new HashMap<>();
    values.put(DatabaseValueType.TYPE_VALUE, new DatabaseValue(-1, DatabaseValueType.TYPE_VALUE, 2.5));
    model.updateEntry(entry, DistributionParser.getInstance().parse("negbin(r=3,p=0.25)"), values);

    // The time series is made in the editor, then the stored one is changed there.
    DatabaseEntryEditor editor = onEdt(DatabaseEntryEditor::new);
    editTimeSeries(model, editor, entry, 5.0);
    editTimeSeries(model, editor, entry, 7.0);

    BelbezoDatabase.getDatabase().clearCaches();
    DatabaseEntry read = model.getEntry(model.getInstance(instance.getId()), new DatabaseIndex[0]);
    assertEquals(2.5, read.getObject(DatabaseValueType.TYPE_VALUE));
    assertEquals("negbin(r=3,p=0.25)", DistributionParser.createStringNewStyle(model.createDistribution(read)));
    DatabaseCollection series = (DatabaseCollection) read.getObject(model.getValueType("Values"));
    assertEquals(List.of(1.0), series.getXValues());
    assertEquals(List.of(7.0), series.getYValues());
  }

  /** Opens the entry, picks its time series cell, sets the point (1, y) and presses OK. */
  static void editTimeSeries(DefaultDatabaseModel model, DatabaseEntryEditor editor, DatabaseEntry entry, double y)
      throws Exception
  {
    showModal(editor, () -> editor.editValue(model, entry));
    onEdt(() -> {
      JTable entryTable = components(editor.getDialog(), JTable.class).get(0);
      for (int r = 0; r < entryTable.getRowCount(); r++)
      {
        if ("Values".equals(entryTable.getValueAt(r, 0)))
        {
          entryTable.changeSelection(r, 1, false, false);
        }
      }
      JTable series = components(editor.getDialog(), JTable.class).stream()
          .filter(t -> t.getModel() instanceof TimeSeriesModel).findFirst().get();
      series.getModel().setValueAt(1.0, 0, 0);
      series.getModel().setValueAt(y, 0, 1);
      editor.confirm();
      return null;
    });
  }
}
