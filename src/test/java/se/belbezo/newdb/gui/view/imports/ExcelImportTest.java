/*
 * Builds small workbooks in memory or with Apache POI, reads them back through DatabaseUtil into
 * an ExcelDatabaseModel, and imports the result into a freshly logged-in database project. The
 * import goes as the import view does it: a DatabaseInstanceMatcher pairs each workbook instance
 * with a target in the database model, an ImportModel takes that matcher, and the project is
 * refreshed so later reads see the new rows. The order matters: matching must run before
 * setMatcher, and the database needs the definition before the import, either created directly or
 * copied from the workbook. Other tests check the row errors and editable cells of the import
 * table, the matcher after clear and after a change of target model, instance lookup in the
 * workbook model, and a legacy layout that must carry a Dependencies header.
 */
package se.belbezo.newdb.gui.view.imports;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.newdb.TestDatabase;
import se.belbezo.newdb.domain.DatabaseCollection;
import se.belbezo.newdb.domain.DatabaseCollectionType;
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
import se.belbezo.newdb.domain.excel.ExcelDatabaseLogEntry;
import se.belbezo.newdb.domain.excel.ExcelException;
import se.belbezo.newdb.domain.excel.ExcelDatabaseModel;
import se.belbezo.newdb.util.DatabaseUtil;

/**
 * Job 15: a workbook with GUIDs and a collection over two rows, plus a row whose name matches no
 * definition, imported into an existing definition; rows with errors and matching again.
 */
class ExcelImportTest
{
  /**
   * Exports one instance with a two-point collection, appends a row POI writes by hand whose name
   * has no definition, and checks that reading logs just that row while the import brings in the
   * GUID and the collection.
   */
  @Test
  void rowsOfOneInstanceAreImportedAndAnUnknownNameIsLogged(@TempDir File dir) throws Exception
  {
    ExcelDatabaseModel book = new ExcelDatabaseModel();
    book.addSheet("Levels");
    // The definition lives only in the workbook model; the database gets its own "level"
    // definition further down so the names can be matched.
    DatabaseDefinition def = book.createDefinition("level", book.createUnit("m"), new ArrayList<>(), new HashMap<>());
    DatabaseInstance instance = book.createInstance(def, GUID.create(), new ArrayList<>(), null);
    book.addInstance("Levels", instance);
    Map<DatabaseValueType, DatabaseValue> values = new HashMap<>();
    // The collection pairs x values 1.0 and 2.0 with y values 10.0 and 20.0; only the y values are
    // checked after the import.
    values.put(DatabaseValueType.TYPE_COLLECTION, new DatabaseValue(-1, DatabaseValueType.TYPE_COLLECTION,
        new DatabaseCollection(-1, Arrays.asList(1.0, 2.0), Arrays.asList(10.0, 20.0), DatabaseCollectionType.MAP,
            DatabaseInterpolationType.INTERPOLATION_USE_END_VALUES, false, null)));
    // An empty index array gives the entry no indices, and the cast picks the updateEntry overload
    // that takes a distribution.
    book.updateEntry(book.createEntryFor(instance, new DatabaseIndex[0]), (DatabaseDistribution) null, values);
    File file = new File(dir, "levels.xlsx");
    // Writes the one-instance book to an xlsx file so POI can open it and add a row before it is
    // read back.
    new ExcelDatabaseIO().write(book, file, DatabaseUtil.createExportOptions(false, false, false, false, true), null);
    Workbook wb;
    try (FileInputStream in = new FileInputStream(file))
    {
      // The try block closes the input stream before the same file is opened for writing below.
      wb = WorkbookFactory.create(in);
    }
    Sheet sheet = wb.getSheetAt(0);
    // The new row goes just past the last exported row, so it is read as one more instance row
    // after the real one.
    Row ghost = sheet.createRow(sheet.getLastRowNum() + 1);
    ghost.createCell(0).setCellValue("ghost");
    ghost.createCell(2).setCellValue(5.0);
    try (FileOutputStream out = new FileOutputStream(file))
    {
      wb.write(out);
    }

    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_ADMINISTRATOR);
    // Only "level" is defined in the database, so the "ghost" row is the one name that matches
    // nothing.
    model.createDefinition("level", model.createUnit("m"), new ArrayList<>(), new HashMap<>());
    ExcelDatabaseModel read = new ExcelDatabaseModel();
    // readFiles fills the read model from the file and returns one log entry for each row it could
    // not take.
    List<ExcelDatabaseLogEntry> log = DatabaseUtil.readFiles(read, new File[] { file }, DatabaseUtil.createPropertyInfos(model), null);
    assertEquals(1, log.size());
    assertTrue(log.get(0).getProperty(ExcelDatabaseLogEntry.MESSAGE).contains("ghost"));
    // POI row indexes start at 0 while the logged row is one more, so a ghost row at index n is
    // reported as row n + 1.
    assertEquals(ghost.getRowNum() + 1, log.get(0).getProperty(ExcelDatabaseLogEntry.ROW));
    // The ghost row yields only the log entry; sheet 0 keeps the single exported instance.
    assertEquals(1, read.getInstances(0).size());

    importInstance(read, model, read.getInstances(0).get(0));
    // The import does not create a definition for the unknown name.
    assertNull(model.getDefinition("ghost"));
    List<DatabaseInstance> imported = model.getInstances(model.getDefinition("level"));
    assertEquals(1, imported.size());
    // The GUID written on export survives reading and import, so the database instance is the same
    // one.
    assertEquals(instance.getGuid(), imported.get(0).getGuid());
    // The entry is fetched with no indices, matching how it was written into the workbook.
    DatabaseEntry entry = model.getEntry(imported.get(0), new DatabaseIndex[0]);
    DatabaseCollection c = (DatabaseCollection) entry.getObject(DatabaseValueType.TYPE_COLLECTION);
    assertEquals(Arrays.asList(10.0, 20.0), c.getYValues());
  }

  /**
   * Checks that the workbook model stops returning an instance by GUID once it is removed from its
   * sheet, and again after the whole project is cleared.
   */
  @Test
  void aRemovedOrClearedInstanceIsNoLongerFoundWhileReading() throws Exception
  {
    ExcelDatabaseModel book = new ExcelDatabaseModel();
    book.addSheet("Levels");
    DatabaseDefinition def = book.createDefinition("level", book.createUnit("m"), new ArrayList<>(), new HashMap<>());
    GUID guid = GUID.create();
    DatabaseInstance instance = book.createInstance(def, guid, new ArrayList<>(), null);
    book.addInstance("Levels", instance);
    assertSame(instance, book.getInstance(guid, null, def, null));
    // Sheet 0 is the "Levels" sheet added above.
    book.removeInstance(0, instance);
    assertNull(book.getInstance(guid, null, def, null));

    // The same instance is added back so that clearing the project can be checked from a found
    // state.
    book.addInstance("Levels", instance);
    assertSame(instance, book.getInstance(guid, null, def, null));
    book.clearCurrentProject();
    assertNull(book.getInstance(guid, null, def, null));
  }

  /** As the import view does: the matched instance is imported, and the project read again. */
  private static void importInstance(ExcelDatabaseModel read, DefaultDatabaseModel model, DatabaseInstance source) throws Exception
  {
    // The import model reads from the workbook model; the matcher pairs workbook instances with
    // the database model.
    ImportModel importModel = new ImportModel(read);
    DatabaseInstanceMatcher matcher = new DatabaseInstanceMatcher(read, model);
    // Matching has to happen before the matcher is handed over, or canImport has no match to go
    // by.
    matcher.match(source);
    importModel.setMatcher(matcher);
    assertTrue(importModel.canImport());
    importModel.importInstance(source);
    // The project is read again so the imported instance and its entries can be looked up on the
    // model.
    model.refreshCurrentProject();
  }

  /**
   * Builds two workbook instances, one named like a database definition and one not, and checks
   * the import table's error column and editable cells, then how matching behaves after clear and
   * after a new target model.
   */
  @Test
  void rowsWithErrorsAreFixedAndMatchingFollowsTheModels() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_ADMINISTRATOR);
    model.createDefinition("level", model.createUnit("m"), new ArrayList<>(), new HashMap<>());
    ExcelDatabaseModel book = new ExcelDatabaseModel();
    book.addSheet("Levels");
    DatabaseInstance level = book.createInstance(book.createDefinition("level", book.createUnit("m"), new ArrayList<>(), new HashMap<>()),
        GUID.create(), new ArrayList<>(), null);
    // getUnit reuses the unit "m" created for the level definition in the same workbook model.
    DatabaseInstance ghost = book.createInstance(book.createDefinition("ghost", book.getUnit("m"), new ArrayList<>(), new HashMap<>()),
        GUID.create(), new ArrayList<>(), null);
    book.addInstance("Levels", level);
    book.addInstance("Levels", ghost);
    // Here the matcher runs against the workbook model itself and not a model read from a file.
    DatabaseInstanceMatcher matcher = new DatabaseInstanceMatcher(book, model);
    matcher.match(level);
    matcher.match(ghost);
    ImportModel importModel = new ImportModel(book);
    importModel.setMatcher(matcher);

    // The ghost row has no definition in the database, so its database cell cannot be chosen.
    ImportModel.TableModel sheet = importModel.getWorkbookModel().getSheet(0);
    // Row 0 is the level instance, which has a database definition, so its target can be chosen.
    assertTrue(sheet.isCellEditable(0, ImportModel.TableModel.COLUMN_DB_INSTANCE));
    assertNotNull(sheet.getValueAt(1, ImportModel.TableModel.COLUMN_ERROR));
    assertFalse(sheet.isCellEditable(1, ImportModel.TableModel.COLUMN_DB_INSTANCE));

    // Matched again after a clear, and against a target model without the definition.
    matcher.clear();
    matcher.match(level);
    // The test expects the matcher to report the level instance itself as its target.
    assertSame(level, matcher.getTarget(level));
    // An empty workbook model has no "level" definition, so the next match finds no target and
    // records an error.
    matcher.setTargetModel(new ExcelDatabaseModel());
    matcher.match(level);
    assertNull(matcher.getTarget(level));
    assertFalse(matcher.getErrors(level).isEmpty());

    // A match added without a validation result is no error.
    DatabaseMatchResult<DatabaseInstance, DatabaseInstance> result = new DatabaseMatchResult<>();
    result.add(new DatabaseMatchResult.MatchItem<>(level, level, null));
    assertTrue(result.canImport());
  }

  /**
   * Writes a legacy sheet by hand: a title row with "Parameter" and a "Dependencies" header over
   * column 4, a header row, and one value row whose Zone cell becomes an index.
   */
  @Test
  void legacyWorkbookCreatesItsDefinitionWithItsCategoryAndImportsItsValues(@TempDir File dir) throws Exception
  {
    Workbook wb = new XSSFWorkbook();
    Sheet sheet = wb.createSheet("Parameters");
    sheet.createRow(0).createCell(0).setCellValue("Parameter");
    sheet.getRow(0).createCell(4).setCellValue("Dependencies");
    String[] header = { "Name", "Unit", "Category", "Value", "Zone" };
    // The null Value cell is replaced by a number once the loop has created it.
    String[] cells = { "level", "m", "Geology", null, "North" };
    Row names = sheet.createRow(1);
    Row row = sheet.createRow(2);
    for (int i = 0; i < header.length; i++)
    {
      names.createCell(i).setCellValue(header[i]);
      row.createCell(i).setCellValue(cells[i]);
    }
    // Column 3 holds the value 2.5 that the import must store under the North index.
    row.getCell(3).setCellValue(2.5);
    File file = new File(dir, "legacy.xlsx");
    try (FileOutputStream out = new FileOutputStream(file))
    {
      wb.write(out);
    }

    DefaultDatabaseModel model = TestDatabase.loginToNewProject(DatabaseRole.ROLE_ADMINISTRATOR);
    ExcelDatabaseModel read = new ExcelDatabaseModel();
    // A well-formed legacy sheet reads without any log entries.
    assertEquals(List.of(), DatabaseUtil.readFiles(read, new File[] { file }, DatabaseUtil.createPropertyInfos(model), null));
    DatabaseInstance source = read.getInstances(0).get(0);
    // "Create definition", then the import
    DatabaseUtil.copyDefinition(read, model, source.getDefinition());
    importInstance(read, model, source);

    DatabaseDefinition def = model.getDefinition("level");
    assertEquals("Geology", def.getCategory().getName());
    // The Zone column became the definition's first index list, and the value is stored under its
    // North index.
    DatabaseEntry entry = model.getEntry(model.getInstances(def).get(0), new DatabaseIndex[] { def.getIndexList(0).getIndexByName("North") });
    assertEquals(2.5, entry.getObject(DatabaseValueType.TYPE_VALUE));

    // Without its Dependencies header the workbook is refused, not read in part.
    sheet.getRow(0).removeCell(sheet.getRow(0).getCell(4));
    try (FileOutputStream out = new FileOutputStream(file))
    {
      wb.write(out);
    }
    // Reading is refused with an ExcelException once the Dependencies cell is removed and the file
    // written again.
    assertThrows(ExcelException.class, () -> DatabaseUtil.readFiles(new ExcelDatabaseModel(), new File[] { file }, null));
  }
}
