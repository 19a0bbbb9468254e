package se.belbezo.newdb.gui.editors.entries;

import static org.junit.jupiter.api.Assertions.*;
import static se.belbezo.newdb.TestDatabase.components;
import static se.belbezo.newdb.TestDatabase.onEdt;
import static se.belbezo.newdb.TestDatabase.showModal;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SortOrder;
import javax.swing.event.TableModelEvent;

import org.jdesktop.swingx.JXTable;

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

/**
 * Job 7: an entry's number and distribution, and its time series edited twice, are stored and read
 * back; a time series with fewer y than x values is edited.
 */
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

    // Sorted by type, each row's value is still shown as its own type shows it.
    showModal(editor, () -> editor.editValue(model, entry));
    onEdt(() -> {
      JXTable table = (JXTable) components(editor.getDialog(), JTable.class).get(0);
      Map<Object, String> shown = shownValues(table);
      table.setSortOrder(0, SortOrder.DESCENDING);
      assertEquals(shown, shownValues(table));
      editor.cancel();
      return null;
    });
  }

  @Test
  void aTimeSeriesWithFewerYThanXIsEditedAndGrown()
  {
    TimeSeriesModel series = new TimeSeriesModel();
    series.init(List.of(1.0, 2.0, 3.0), List.of(5.0));
    series.setValueAt(6.0, 1, 1);
    series.insert(new int[] { 3 });
    List<TableModelEvent> events = new ArrayList<>();
    series.addTableModelListener(events::add);
    // Typed into the extra row below the four rows: that one row is added.
    series.setValueAt(9.0, 4, 0);
    assertEquals(List.of(TableModelEvent.INSERT, 4, 4), List.of(events.get(0).getType(), events.get(0).getFirstRow(),
        events.get(0).getLastRow()));

    List<Double> x = new ArrayList<>();
    List<Double> y = new ArrayList<>();
    series.storeValues(x, y);
    assertEquals(List.of(1.0, 2.0, 3.0, 9.0), x);
    assertEquals(Arrays.asList(5.0, 6.0, null, null), y);
  }

  /** What the value column shows (a label's text, else the kind of component), by row name. */
  static Map<Object, String> shownValues(JXTable table)
  {
    Map<Object, String> shown = new HashMap<>();
    for (int r = 0; r < table.getRowCount(); r++)
    {
      Component c = table.prepareRenderer(table.getCellRenderer(r, 1), r, 1);
      shown.put(table.getValueAt(r, 0), c instanceof JLabel ? ((JLabel) c).getText() : c.getClass().getSimpleName());
    }
    return shown;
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
