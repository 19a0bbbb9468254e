/*
 * Tests exporting to an Excel workbook and reading it back, plus the export view's sheet lists and
 * instance matches. The first test builds an entry with values, a distribution, a time series and
 * comments, writes it through ExportModel and ExportToExcelWorker, drives the view's save through
 * a real file chooser, then reads the file into ExcelDatabaseModel and copies the definition and
 * instance into a new project for checking. The second test writes a collection that has x values
 * and no y values and reads it back. The third checks that inserting a sheet moves the existing
 * list object and that removing an instance clears its match.
 */
package se.belbezo.newdb.gui.view.exports;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javax.swing.JFileChooser;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.jdesktop.swingx.JXList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.facilialib.domain.common.Pair;
import se.belbezo.math.common.DistributionParser;
import se.belbezo.newdb.TestDatabase;
import se.belbezo.newdb.domain.AbstractDatabaseObject;
import se.belbezo.newdb.domain.DatabaseCollection;
import se.belbezo.newdb.domain.DatabaseCollectionType;
import se.belbezo.newdb.domain.DatabaseComment;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseDistribution;
import se.belbezo.newdb.domain.DatabaseEntry;
import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseInterpolationType;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DatabaseValue;
import se.belbezo.newdb.domain.DatabaseValueType;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.excel.ExcelDatabaseIO;
import se.belbezo.newdb.domain.excel.ExcelDatabaseModel;
import se.belbezo.newdb.domain.excel.IExcelDatabaseConstants.Include;
import se.belbezo.newdb.domain.excel.ExcelDatabaseLogEntry;
import se.belbezo.newdb.gui.view.imports.DatabaseInstanceMatcher;
import se.belbezo.newdb.util.DatabaseUtil;

/**
 * Job 14: the export view's workbook, read back and imported into a fresh project; its sheets and
 * matches as instances are added, removed and sheets inserted.
 */
class ExcelExportTest
{
  @Test
  void exportedInstanceComesBackInAFreshProject(@TempDir File dir) throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_ADMINISTRATOR);
    DatabaseDefinition def = model.createDefinition("flow", model.createUnit("m"), new ArrayList<>(), new HashMap<>());
    DatabaseInstance instance = model.createInstance(def, GUID.create(), new ArrayList<>(), model.getCurrentUser());
    // Three index slots, as the values view hands them on.
    DatabaseEntry entry = model.createEntryFor(instance, new DatabaseIndex[3]);
    Map<DatabaseValueType, DatabaseValue> values = new HashMap<>();
    values.put(DatabaseValueType.TYPE_VALUE, new DatabaseValue(-1, DatabaseValueType.TYPE_VALUE, 2.5));
    values.put(DatabaseValueType.TYPE_MAX_VALUE, new DatabaseValue(-1, DatabaseValueType.TYPE_MAX_VALUE, 7.0));
    // A time series as the entry editor keeps it: times in seconds and their values.
    DatabaseCollection series = new DatabaseCollection(-1, new ArrayList<>(Arrays.asList(0.0, 86400.0, 172800.0)),
        new ArrayList<>(Arrays.asList(1.0, 2.0, 4.0)), DatabaseCollectionType.MAP,
        DatabaseInterpolationType.INTERPOLATION_USE_END_VALUES, true, null);
    // The series is stored as the entry's collection value next to the plain value and the
    // maximum.
    values.put(DatabaseValueType.TYPE_COLLECTION, new DatabaseValue(-1, DatabaseValueType.TYPE_COLLECTION, series));
    model.updateEntry(entry, DistributionParser.getInstance().parse("norm(mu=1.5,sigma=0.5)"), values);
    model.addComment(entry, "Measured");
    // This comment goes on the value object, not the entry, and is read back from the value.
    model.addComment(entry.getValue(DatabaseValueType.TYPE_VALUE), "Rounded");

    // As the view does: copy the chosen instance into the export model, write with its settings.
    ExportModel export = new ExportModel();
    // Export must not open the written file afterwards, which would start another program during
    // the test.
    export.getPropertyModel().setAcceptProperty(IExcelExportModel.PROPERTY_OPEN_AFTER, false);
    export.getPropertyModel().setOption(Include.class, Include.VALUES_AND_DEFINITIONS);
    // The pair links the project's instance to its copy in the export model, and the copy is what
    // gets written.
    export.add(new Pair<>(instance, DatabaseUtil.copyInstance(model, export.getDatabaseModel(), instance)));
    File file = new File(dir, "export.xlsx");
    ExportToExcelWorker worker = new ExportToExcelWorker(export.getDatabaseModel(), file, export.getExportOptions());
    worker.execute();
    // get blocks until the worker finishes and rethrows any failure it hit, so the file is
    // complete before it is read.
    worker.get();

    // The view's "Save excel file" sorts its sheet ("area" before "flow") and tells the sheet's
    // list, so each row shows what a click on it selects; then "<<" takes every instance off.
    DatabaseInstance area = model.createInstance(model.createDefinition("area", def.getUnit(), new ArrayList<>(), new HashMap<>()),
        GUID.create(), new ArrayList<>(), model.getCurrentUser());
    DatabaseExportView view = TestDatabase.onEdt(DatabaseExportView::new);
    // ExcelController is an inner class, so it is created through the view instance.
    DatabaseExportView.ExcelController sheet = view.new ExcelController();
    TestDatabase.onEdt(() -> { sheet.addObjects(instance, area); return null; });
    // The objects appear on the sheet asynchronously, so the test polls on the event thread until
    // both are there.
    while (TestDatabase.onEdt(sheet::getObjects).length < 2)
    {
      Thread.sleep(50);
    }
    ListModel<?> list = TestDatabase.components(view.getViewComponent(), JXList.class).stream().map(JXList::getModel)
        .filter(m -> m instanceof ExcelExportWorkbookModel.ExcelExportListModel).findFirst().get();
    // Holds the upper index of the last contentsChanged event; -1 means none arrived.
    int[] changed = { -1 };
    list.addListDataListener(new ListDataListener()
    {
      public void intervalAdded(ListDataEvent e) {}
      public void intervalRemoved(ListDataEvent e) {}
      public void contentsChanged(ListDataEvent e) { changed[0] = e.getIndex1(); }
    });
    // export shows a modal file chooser on the event thread, so it is queued with invokeLater;
    // waiting on it now would block before the chooser could be answered.
    FutureTask<Void> save = new FutureTask<>(view::export, null);
    SwingUtilities.invokeLater(save);
    JFileChooser chooser;
    // The chooser is found by polling all showing windows, since it opens only after the queued
    // export runs.
    while ((chooser = Arrays.stream(Window.getWindows()).filter(Window::isShowing)
        .flatMap(w -> TestDatabase.components(w, JFileChooser.class).stream()).findFirst().orElse(null)) == null)
    {
      Thread.sleep(50);
    }
    // chooser is reassigned in the loop, so it is copied to an effectively final variable for the
    // lambda.
    JFileChooser saveAs = chooser;
    TestDatabase.onEdt(() -> { saveAs.setSelectedFile(new File(dir, "sheet.xlsx")); saveAs.approveSelection(); return null; });
    // Waits until export has finished writing and sorting before checking the list.
    save.get();
    assertEquals("area", ((DatabaseInstance) list.getElementAt(0)).getDefinition().getName());
    // An upper index of 1 means the change covered both rows, so each displayed row matches its
    // sorted object.
    assertEquals(1, changed[0]);
    // Removing every object must leave the sheet empty.
    assertFalse(TestDatabase.onEdt(() -> { sheet.removeObjects(sheet.getObjects()); return sheet.hasObjects(); }));

    // As the import view does: read, create the missing definition, import the new instance.
    model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_ADMINISTRATOR);
    ExcelDatabaseModel read = new ExcelDatabaseModel();
    // An empty log means the read reported no problems.
    List<ExcelDatabaseLogEntry> log = DatabaseUtil.readFiles(read, new File[] { file }, DatabaseUtil.createPropertyInfos(model), null);
    assertEquals(List.of(), log);
    assertEquals(1, read.getInstances(0).size());
    DatabaseInstance source = read.getInstances(0).get(0);
    // The definition is copied first, because the new project has no flow definition for the
    // instance to use.
    DatabaseUtil.copyDefinition(read, model, source.getDefinition());
    DatabaseInstanceMatcher matcher = new DatabaseInstanceMatcher(read, model);
    matcher.match(source);
    // The test expects the matcher's target for this new instance to be the source instance
    // itself.
    assertSame(source, matcher.getTarget(source));
    DatabaseUtil.copyInstance(read, model, source);

    model.refreshCurrentProject();
    // The entry was made with three null index slots and is looked up here with none; the test
    // expects both to address the same entry.
    DatabaseEntry back = model.getEntry(model.getInstances(model.getDefinition("flow")).get(0), new DatabaseIndex[0]);
    assertEquals(List.of("Measured"), comments(model, back));
    assertEquals(List.of("Rounded"), comments(model, back.getValue(DatabaseValueType.TYPE_VALUE)));
    assertEquals(2.5, back.getObject(DatabaseValueType.TYPE_VALUE));
    assertEquals(7.0, back.getObject(DatabaseValueType.TYPE_MAX_VALUE));
    assertEquals("norm", back.getDistribution().getSymbol());
    // The sigma parameter comes back as a value whose type is named Sigma, holding 0.5.
    assertEquals(0.5, back.getValues().entrySet().stream().filter(e -> e.getKey().getName().equals("Sigma")).findFirst().get()
        .getValue().getValue());
    DatabaseCollection c = (DatabaseCollection) back.getObject(DatabaseValueType.TYPE_COLLECTION);
    // The times and values must survive the round trip unchanged.
    assertEquals(series.getXValues(), c.getXValues());
    assertEquals(series.getYValues(), c.getYValues());
    // The cyclic flag given when the series was built is kept through the file.
    assertTrue(c.isCyclic());
  }

  @Test
  void collectionWithoutYValuesIsExported(@TempDir File dir) throws Exception
  {
    // As read from a sheet with an X column and no Y column.
    ExcelDatabaseModel book = new ExcelDatabaseModel();
    // The sheet is created first, so the instance can be added to it by name.
    book.addSheet("Times");
    DatabaseDefinition def = book.createDefinition("times", book.createUnit("s"), new ArrayList<>(), new HashMap<>());
    DatabaseInstance instance = book.createInstance(def, GUID.create(), new ArrayList<>(), null);
    book.addInstance("Times", instance);
    Map<DatabaseValueType, DatabaseValue> values = new HashMap<>();
    values.put(DatabaseValueType.TYPE_COLLECTION, new DatabaseValue(-1, DatabaseValueType.TYPE_COLLECTION, new DatabaseCollection(-1,
        new ArrayList<>(Arrays.asList(1.0, 2.0)), new ArrayList<>(), DatabaseCollectionType.MAP,
        DatabaseInterpolationType.INTERPOLATION_USE_END_VALUES, false, null)));
    // The cast picks the updateEntry overload that takes a DatabaseDistribution; there is no
    // distribution here.
    book.updateEntry(book.createEntryFor(instance, new DatabaseIndex[0]), (DatabaseDistribution) null, values);
    File file = new File(dir, "times.xlsx");
    new ExcelDatabaseIO().write(book, file, DatabaseUtil.createExportOptions(false, false, false, false, true), null);

    ExcelDatabaseModel read = new ExcelDatabaseModel();
    // This readFiles overload takes no property infos, unlike the read in the first test.
    DatabaseUtil.readFiles(read, new File[] { file }, null);
    DatabaseEntry entry = read.getEntry(read.getInstances(0).get(0), new DatabaseIndex[0]);
    // The x values come back even though the written collection had no y values.
    assertEquals(Arrays.asList(1.0, 2.0), ((DatabaseCollection) entry.getObject(DatabaseValueType.TYPE_COLLECTION)).getXValues());
  }

  @Test
  void sheetInsertedBeforeKeepsTheListsAndRemovalClearsTheMatch() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_ADMINISTRATOR);
    DatabaseDefinition def = model.createDefinition("flow", model.createUnit("m"), new ArrayList<>(), new HashMap<>());
    DatabaseInstance instance = model.createInstance(def, GUID.create(), new ArrayList<>(), model.getCurrentUser());
    ExportModel export = new ExportModel();
    DatabaseInstance copy = DatabaseUtil.copyInstance(model, export.getDatabaseModel(), instance);
    export.add(new Pair<>(instance, copy));

    // A sheet inserted before it moves sheet 0 to 1; its list still shows its instance.
    ExcelExportWorkbookModel.ExcelExportListModel list = export.getWorkbookModel().getSheet(0);
    export.getWorkbookModel().addSheet(0, "Front");
    // The insert moves the same list object to position 1 instead of creating a new one.
    assertSame(list, export.getWorkbookModel().getSheet(1));
    assertSame(copy, list.getElementAt(0));
    // The new front sheet starts with no instances.
    assertEquals(0, export.getWorkbookModel().getSheet(0).getSize());

    // Taken off the sheet, the copy is no longer the match of the instance it came from.
    export.removeInstance(1, copy);
    assertEquals(0, list.getSize());
    // Removing the copy from its sheet also drops it as the match of the instance it was copied
    // from.
    assertNull(export.getMatcher().getTarget(instance));
  }

  /**
   * Loads the comment records by the object's comment ids and returns their texts.
   */
  private static List<String> comments(DefaultDatabaseModel model, AbstractDatabaseObject object) throws Exception
  {
    return model.getComments(object.getCommentIds()).stream().map(DatabaseComment::getComment).collect(Collectors.toList());
  }
}
