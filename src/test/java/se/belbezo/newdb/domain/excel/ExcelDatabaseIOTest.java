package se.belbezo.newdb.domain.excel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.facilialib.gui.util.IProgressSupport;
import se.belbezo.newdb.TestDatabase;
import se.belbezo.newdb.domain.DatabaseCollection;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseDistribution;
import se.belbezo.newdb.domain.DatabaseEntry;
import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseValue;
import se.belbezo.newdb.domain.DatabaseValueType;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.sql.BelbezoDatabase;
import se.belbezo.newdb.util.DatabaseUtil;

class ExcelDatabaseIOTest
{
  @Test
  void mainInitialisesTheDefaultModelAgainstTheDatabase() throws Exception
  {
    DefaultDatabaseModel model = TestDatabase.loginAsAdministrator();
    model.disconnect();
    // main must connect with the program's settings, not with whatever was used last
    String elsewhere = TestDatabase.URL.replace("belbezo_test", "no_such_database");
    assertThrows(SQLException.class, () -> BelbezoDatabase.getDatabase().connect(elsewhere, "root", ""));
    ExcelDatabaseIO.main(new String[0]);
    assertTrue(BelbezoDatabase.getDatabase().isConnected());
    assertNotNull(model.getDistribution("Normal", 1));
    assertNotNull(model.getValueType("Value"));
  }

  @Test
  void aWorkbookWrittenWithGuidsReadsBackAsTheSameInstanceAndEntries(@TempDir Path dir) throws Exception
  {
    ExcelDatabaseModel model = new ExcelDatabaseModel();
    model.addSheet("Sheet 0");
    DatabaseIndexList list = model.addIndexList("Nuclide", DatabaseIndexList.IndexListType.NONE, null, null, new ArrayList<>());
    DatabaseIndex a = model.addIndex(list, "A");
    DatabaseDefinition def = model.createDefinition("Kd", model.createUnit("kg"), Arrays.asList(list), new HashMap<>());
    model.addDefinition(0, def);
    GUID guid = GUID.create();
    DatabaseInstance instance = model.createInstance(def, guid, new ArrayList<>(), null);
    model.addInstance(0, instance);
    Map<DatabaseValueType, DatabaseValue> values = new HashMap<>();
    values.put(DatabaseValueType.TYPE_VALUE, new DatabaseValue(-1, DatabaseValueType.TYPE_VALUE, 2.5));
    Map<Double, Double> curve = new LinkedHashMap<>();
    curve.put(1.0, 10.0);
    curve.put(2.0, 20.0);
    curve.put(3.0, 30.0);
    DatabaseCollection points = new DatabaseCollection(curve);
    values.put(DatabaseValueType.TYPE_COLLECTION, new DatabaseValue(-1, DatabaseValueType.TYPE_COLLECTION, points));
    model.updateEntry(model.createEntryFor(instance, new DatabaseIndex[] { a }), (DatabaseDistribution) null, values);

    File file = dir.resolve("kd.xlsx").toFile();
    ExcelDatabaseIO io = new ExcelDatabaseIO();
    io.write(model, file, DatabaseUtil.createExportOptions(false, false, false, true, true), IProgressSupport.NULL_SUPPORT);
    ExcelDatabaseModel read = io.read(file, IProgressSupport.NULL_SUPPORT);

    DatabaseDefinition readDef = read.getDefinition("Kd");
    assertEquals(1, read.getInstances(readDef).size(), "one instance for the three rows of its collection");
    DatabaseInstance readInstance = read.getInstances(readDef).get(0);
    assertEquals(guid, readInstance.getGuid());
    DatabaseEntry entry = read.getEntry(readInstance, new DatabaseIndex[] { readDef.getIndexList(0).getIndexByName("A") });
    assertEquals(2.5, entry.getObject(DatabaseValueType.TYPE_VALUE));
    DatabaseCollection readPoints = (DatabaseCollection) entry.getObject(DatabaseValueType.TYPE_COLLECTION);
    assertEquals(points.getXValues(), readPoints.getXValues());
    assertEquals(points.getYValues(), readPoints.getYValues());
  }
}
