/*
 * Converts between a spreadsheet workbook and an ExcelDatabaseModel in both directions. Reading
 * opens the file through WorkbookWrapper and passes workbooks that ExcelDatabaseLegacyIO
 * recognises to that class. Otherwise it scans each sheet for a definitions block and then a
 * values block, resolves names to existing or newly created model objects, and logs bad rows
 * instead of stopping. Writing asks a SheetStatistics per sheet which definitions, entries and
 * columns to emit, then writes the header rows and one or more rows per entry, with cell styles
 * cached in the export options map. The file, the model and the progress sink live in fields for
 * one read or write call only.
 */
package se.belbezo.newdb.domain.excel;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.ss.util.RegionUtil;

import se.belbezo.facilialib.db.ColumnMapper;
import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.db.WorkbookWrapper;
import se.belbezo.facilialib.domain.common.DefaultSymbol;
import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.facilialib.domain.common.IDataObject;
import se.belbezo.facilialib.domain.common.ISymbol;
import se.belbezo.facilialib.domain.common.IUnit;
import se.belbezo.facilialib.domain.common.UnitFactory;
import se.belbezo.facilialib.domain.time.FormattedDateTime;
import se.belbezo.facilialib.gui.util.IProgressSupport;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.facilialib.resources.Resources;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.facilialib.util.DefaultProgressSupport;
import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.math.common.DistributionParser;
import se.belbezo.math.common.PropertyInfo;
import se.belbezo.math.stat.samp.IDistribution;
import se.belbezo.newdb.domain.AbstractDatabaseObject;
import se.belbezo.newdb.domain.DatabaseCategory;
import se.belbezo.newdb.domain.DatabaseCollection;
import se.belbezo.newdb.domain.DatabaseCollectionType;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseDistribution;
import se.belbezo.newdb.domain.DatabaseDistributionArgument;
import se.belbezo.newdb.domain.DatabaseEntry;
import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseInterpolationType;
import se.belbezo.newdb.domain.DatabasePropertyType;
import se.belbezo.newdb.domain.DatabasePropertyValue;
import se.belbezo.newdb.domain.DatabaseReference;
import se.belbezo.newdb.domain.DatabaseTag;
import se.belbezo.newdb.domain.DatabaseUnit;
import se.belbezo.newdb.domain.DatabaseValue;
import se.belbezo.newdb.domain.DatabaseValueType;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.util.DatabaseUtil;
import se.belbezo.newdb.util.IPropertyFilter;

/**
 * Per-call state is kept in fields (file, database, support, statistics, util, log), so one
 * instance must not run two reads or writes at once. Read and write reset file, database and
 * support in finally blocks, but util, log and the shading counters survive the call.
 */
public class ExcelDatabaseIO implements IExcelDatabaseConstants {
    

    /**
     * Keys under which created cell styles are cached in exportInfo. Write clears that map first,
     * so a cached style is reused only within the workbook it was created for.
     */
    private final String SUB_HEADER_STYLE = "sub-header-style"; 
    
    private final String SUB_SUB_HEADER_STYLE = "sub-sub-header-style";
    
    private final String SHADED_STYLE = "alternate-shaded-style";
    
    private final String STYLE_WRAP_TEXT = "wrap-text-style";
    
    /**
     * Column A text that marks the start of a definitions block when reading. Writing uses it as
     * that block's title, and as the sheet name when all definitions go on a separate first sheet.
     */
    public static final String HEADER_DEFINITIONS = "Definitions";
    
    /**
     * Names of the groups in the values group row. readValues looks groups up by these names, and
     * a group that is absent leaves its columns unread.
     */
    public static final String VALUE_HEADER_EXPORT_INFO = "Export info";
    
    public static final String VALUE_HEADER_REFERENCES = "References"; 
    
    public static final String VALUE_HEADER_STATISTICS = "Statistics"; 
    
    public static final String VALUE_HEADER_DISTRIBUTION = "Distribution";  
    
    public static final String VALUE_HEADER_DATA = "Data";
    
    public static final String VALUE_HEADER_DEPENDENCIES = "Dependencies";
    
    /**
     * A values group row is recognised by this text in column A, so the first values group must
     * carry this name for getValuesRow to find the block.
     */
    public static final String VALUE_HEADER_PARAMETER = "Parameter";
    
    /**
     * Text of the top values title row. A definition row whose column A holds it ends the
     * definitions block.
     */
    public static final String VALUE_HEADER_VALUES = "Values";
    
    /**
     * Passed to StringTokenizer as a set of delimiters, so the pipe, the carriage return and the
     * line feed each separate items on their own, and runs of them produce no empty items.
     */
    public static final String REFERENCE_SEPARATOR = "|\r\n";

    /**
     * Splits one reference item, at its first occurrence, into a name and a description.
     */
    public static final String NAME_REFERENCE_SEPARATOR = "#";

    private File file;

    private ExcelDatabaseModel database;

    /**
     * Export options given to write, plus the cell styles cached under the style keys. The
     * property filter reads its flags from here.
     */
    private final Map<Object, Object> exportInfo;

    /**
     * Metadata for column headers that get typed parsing, keyed by header name. Headers not found
     * here are skipped in definitions, apart from the two index list columns, and are read as
     * untyped properties in values.
     */
    private final Map<String, PropertyInfo<?>> propertyInfo;

    /**
     * Progress sink for the running call. setProgressSupport never stores null, and writeWorkbook
     * temporarily swaps in a sub-range for each sheet.
     */
    private IProgressSupport support;

    /**
     * Layout of the sheet being written. writeSheet sets it before any definition or entry is
     * written, and every write helper takes its column numbers from it.
     */
    private SheetStatistics statistics;

    /**
     * A property is written only when the export options map its name to Boolean true. A missing
     * name leaves the column out, so with no options at all nothing optional is written.
     */
    private final IPropertyFilter filter = new IPropertyFilter() {
        public boolean acceptProperty(String property) {
            if(exportInfo == null) return true;
            if(exportInfo.containsKey(property))
                return (Boolean)exportInfo.get(property);
            return false;
        }
    };

    /**
     * Wrapper around the workbook of the last read or write. Unlike file and database it is not
     * cleared afterwards, which packColumns relies on.
     */
    private WorkbookWrapper util;

    /**
     * Controls merging of spanning header cells. It is private and nothing in this class assigns
     * it, so it keeps its default of false and headers only get borders.
     */
    private boolean mergeHeaders;
   
    /**
     * Messages about rows and definitions that could not be used; each read starts a new list.
     */
    private ArrayList<ExcelDatabaseLogEntry> log;

    /**
     * Shading state carried from one writeEntry call to the next. It is not reset between sheets
     * or between calls.
     */
    DatabaseInstance previousInstance;

    /**
     * Parity counter for alternate row shading. writeEntry masks it to 0 or 1 before each row, and
     * 1 means the row is shaded.
     */
    int alternate;
    
    /**
     * When true, reading ends by giving each definition that has no instances an empty one. When
     * false, such definitions are only logged.
     */
    private boolean createInstancesForAllDefinitions;

    /**
     * Registers metadata for every column header that should be parsed with a known type. The
     * NAME, DEPENDENCIES and UNIT entries are needed too: readDefinitions looks a header up here
     * before testing which property it is, so without them the name, index lists and unit would be
     * ignored.
     */
    public ExcelDatabaseIO() {
        this.exportInfo = new HashMap<Object, Object>();
        this.propertyInfo = new HashMap<String, PropertyInfo<?>>();
        addPropertyInfo(DatabaseDefinition.NAME);
        addPropertyInfo(DatabaseDefinition.DEPENDENCIES);
        addPropertyInfo(DatabaseDefinition.UNIT);
        addPropertyInfo(DatabaseDefinition.DESCRIPTION);
        addPropertyInfo(DatabaseDefinition.SYMBOL);
        addPropertyInfo(DatabaseDefinition.FULL_NAME);
        addPropertyInfo(DatabaseDefinition.CATEGORY);
        addPropertyInfo(DatabaseDefinition.AUTHOR);
        addPropertyInfo(DatabaseDefinition.URL);
        addPropertyInfo(DatabaseValueType.TYPE_VALUE.getMetadata());
        addPropertyInfo(DatabaseInstance.TAGS);
        addPropertyInfo(DatabaseInstance.DBGUID);
        addPropertyInfo(DatabaseEntry.PDF);
    }

    /**
     * Registering a second info under the same name replaces the first.
     */
    public void addPropertyInfo(PropertyInfo<?> info) {
        propertyInfo.put(info.getName(), info);
    }

    /**
     * Reads into a fresh model; the three-argument read handles the lifecycle.
     */
    public ExcelDatabaseModel read(File file, IProgressSupport support) throws ExcelException, DatabaseException {
        ExcelDatabaseModel database = new ExcelDatabaseModel();
        read(database, file, support);
        return database;
    }

    /**
     * Fields are set before readWorkbook and cleared in finally, even when reading fails. The log
     * is left in place so that getLog can report this call's messages afterwards.
     */
    public ExcelDatabaseModel read(ExcelDatabaseModel database, File file, IProgressSupport support) throws ExcelException, DatabaseException {
        try {
            this.log = new ArrayList<ExcelDatabaseLogEntry>(100);
            setFile(file);
            setProgressSupport(support);
            this.database = database;
            readWorkbook();
            return database;
        } finally {
            setProgressSupport(null);
            setFile(null);
            this.database = null;
        }
    }

    /**
     * Returns the live list, not a copy. It stays null until the first read or the first logged
     * message.
     */
    public ArrayList<ExcelDatabaseLogEntry> getLog() {
        return log;
    }
    
    /**
     * The options replace those of any earlier write. Because the filter rejects properties
     * missing from the map, null options mean no optional columns are written. The model, file and
     * progress sink are released in finally even if writing fails.
     */
    public void write(ExcelDatabaseModel db, File file, Map<Object, Object> exportOptions, IProgressSupport support) throws ExcelException {
        try {
            this.database = db;
            this.exportInfo.clear();
            if(exportOptions != null)
                this.exportInfo.putAll(exportOptions);
            setFile(file);
            setProgressSupport(support);
            writeWorkbook();
        } finally {
            setProgressSupport(null);
            setFile(null);
            this.database = null;
        }
    }

    private void setFile(File file) {
        this.file = file;
    }

    /**
     * Progress goes to 1 when opening and reaches 25 at the first sheet; after that each of the n
     * sheets gets an equal share of 75. With n = 4, integer division places the sheets at 25, 43,
     * 62 and 81, each spanning 75 / 4 = 18.
     */
    private void readWorkbook() throws ExcelException, DatabaseException {
        support.notifyStarted();
        support.notifyProgress(1, "Opening file...");
        try {
            util = WorkbookWrapper.read(file);
        } catch (InvalidFormatException e) {
            throw new ExcelException(e.getMessage());
        } catch (IOException e) {
            throw new ExcelException(e.getMessage());
        }
        Workbook workbook = util.getWorkbook();
        
        // A workbook recognised as the legacy layout is read entirely by ExcelDatabaseLegacyIO.
        // That path skips both the per-sheet reading and the empty-definition handling below.
        if(ExcelDatabaseLegacyIO.isBelbezoLib2(workbook)) {
            ExcelDatabaseLegacyIO io = new ExcelDatabaseLegacyIO();
            io.readWorkbook(workbook, database, support);
        } else {
            int n = workbook.getNumberOfSheets();
            for(int i = 0; i < n; ++i) {
                int p = 25 + i * 75 / n;
                support.notifyProgress(p, "Reading sheet " + workbook.getSheetName(i));
                readPage(new DefaultProgressSupport(support, p, p + 75 / n), i);
            }
            // This pass runs only after every sheet is read, because value rows look definitions
            // up by name across the whole model. A definition declared on one sheet may therefore
            // get its instances from a later sheet.
            if(createInstancesForAllDefinitions) {
                for(int i = 0; i < n; ++i) {
                    createInstancesForEmptyDefinitions(workbook.getSheetAt(i));
                }
            } else {
                for(int i = 0; i < n; ++i) {
                    String sheetName = workbook.getSheetName(i);
                    for(DatabaseDefinition def : database.getSheetDefinitions(sheetName)) {
                        if(CollectionUtil.isEmpty(database.getInstances(def))) {
                            // Row -1 is stored as row 0 with no column, which marks a message
                            // about the whole sheet.
                            log(String.format(BelbezoLibMessages.getString("ExcelDatabaseIO.NoValuesForDefinitionErrorMessage"), def.getName()), workbook.getSheetAt(i), -1, -1); 
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers the sheet under its index first, then reads the optional definitions block. The
     * search for the values block starts at the row where the definitions stopped, or at row 0
     * when the sheet has none.
     */
    private void readPage(IProgressSupport support, int s) throws ExcelException {
        int r = 0;
        Sheet sheet = util.getSheetAt(s);
        // The sheet is registered even when it holds neither block.
        database.addSheet(s, sheet.getSheetName());
        Row row;
        row = getDefinitionsRow(sheet);
        if(row != null) {   
            r = readDefinitions(support, row);
        }
        row = getValuesRow(sheet, r);
        if(row != null) {
            readValues(support, row);
        }
    }

    /**
     * Each definition of this sheet that has no instances gets one with no GUID and no tags,
     * registered under this sheet.
     */
    private void createInstancesForEmptyDefinitions(Sheet sheet) throws DatabaseException {
        String sheetName = sheet.getSheetName();
        for(DatabaseDefinition def : database.getSheetDefinitions(sheetName)) {
            if(CollectionUtil.isEmpty(database.getInstances(def))) {
                DatabaseInstance instance = database.addInstance(def, null, null);
                database.addInstance(sheetName, instance);
            }
        }
    }

    /**
     * Expects the Definitions row, then a row of column names, then one row per definition.
     * Reading stops at the first row whose column A is empty or holds the Values title, and that
     * row number is returned so the values search starts there. If no such row is met, the result
     * is one past the last row.
     */
    private int readDefinitions(IProgressSupport support, Row row) {
        Sheet sheet = row.getSheet();
        // Definitions without a unit column share the unit named by the empty string, which
        // createUnit finds or creates once.
        DatabaseUnit UNIT_LESS = createUnit(null);
        Row propertyHeader = sheet.getRow(row.getRowNum() + 1);
        ColumnMapper headerMapper = new ColumnMapper(propertyHeader, 0, propertyHeader.getLastCellNum());
        int r = row.getRowNum() + 2;
        for(; r <= sheet.getLastRowNum(); ++r) {
            // Progress is the share of rows passed so far: on a sheet whose last row is 200, row
            // 50 reports 25.
            support.notifyProgress(100 * r / sheet.getLastRowNum(), "Reading " + sheet.getSheetName() + " definitions");
            row = sheet.getRow(r);
            Map<String, Object> props = new HashMap<String, Object>();
            String name, firstItem = util.getString(row, 0);
            // A blank or missing name in column A ends the definitions block.
            if(firstItem == null || firstItem.isEmpty()) break;
            if(VALUE_HEADER_VALUES.equals(firstItem)) {
                break;  // start of values section
            }
            List<DatabaseIndexList> lists = new ArrayList<DatabaseIndexList>();
            name = null;
            DatabaseUnit unit = UNIT_LESS;
            for(String columnName : headerMapper.getColumnNames()) {
                int column = headerMapper.getColumn(columnName);
                PropertyInfo<?> info = propertyInfo.get(columnName);
                // Registered headers are matched by property. The name, the index lists and the
                // unit are held aside for createDefinition, and every other property goes into the
                // property map, converted by its parameter type.
                if(info != null) {
                    if(DatabaseDefinition.NAME.getName().equals(info.getName())) {
                        name = util.getString(row, column);
                    } else if(DatabaseDefinition.DEPENDENCIES.getName().equals(info.getName())) {
                        String indexListNames = util.getString(row, column);
                        if(!StringUtil.isEmpty(indexListNames)) {
                            // The cell is a comma-separated list of index list names. Each name is
                            // trimmed and then resolved or created, so "Region, Year" yields two
                            // lists.
                            String[] l = indexListNames.split(",");
                            for(String indexList : l) {
                                lists.add(createIndexList(indexList.trim()));
                            }
                        }
                    } else if(DatabaseDefinition.UNIT.getName().equals(info.getName())) {
                        String unitName = util.getRichString(row, column);
                        unit = createUnit(unitName);
                    } else {
                        Object value;
                        // Strings are read as rich text. Categories and symbols are resolved from
                        // their text, with blank cells giving null, and any other type keeps the
                        // cell's raw value.
                        if(info.getParameterType() == String.class) {
                            value = util.getRichString(row, column);
                        } else if(info.getParameterType() == DatabaseCategory.class) {
                            String category = util.getString(row, column);
                            value = StringUtil.isEmpty(category) ? null : createCategory(category);
                        } else if(info.getParameterType() == ISymbol.class) {
                            String symbol = util.getRichString(row, column);
                            value = StringUtil.isEmpty(symbol) ? null : DefaultSymbol.createSymbol(symbol);
                        } else {
                            value = util.getValue(row, column);
                        }
                        props.put(info.getName(), value);
                    }
                } else {
                    // Unregistered headers are ignored unless they are one of the two single index
                    // list columns.
                    if(DatabaseDefinition.INDEX_LIST_1.getName().equals(columnName)) {
                        String indexListName = util.getString(row, column);
                        if(!StringUtil.isEmpty(indexListName)) {
                            lists.add(createIndexList(indexListName));
                        }
                    } else if(DatabaseDefinition.INDEX_LIST_2.getName().equals(columnName)) {
                        String indexListName = util.getString(row, column);
                        if(!StringUtil.isEmpty(indexListName)) {
                            lists.add(createIndexList(indexListName));
                        }
                    }
                }
            }
            // Names must be unique across the whole model, not just this sheet. A repeated name is
            // logged against this row, and the first definition is kept.
            if(database.getDefinition(name) != null) {
                log(String.format(BelbezoLibMessages.getString("ExcelDatabaseIO.DefinitionAlreadyDefinedErrorMessage"), name), sheet, r, -1);
            } else {
                DatabaseDefinition definition = database.createDefinition(name, unit, lists, props);
                database.addDefinition(sheet.getSheetName(), definition);
            }
        }
        return r;
    }

    /**
     * Builds a tree of header groups from the group row and the property row below it, finds the
     * columns of the optional groups, then reads each following row as one entry. Rows for the
     * same instance and indices fold into one entry, which is how the several rows of a collection
     * are put back together. An error in a row is logged and the row is skipped, keeping whatever
     * the row had already changed.
     */
    private int readValues(IProgressSupport support, Row subHeaderRow) throws ExcelException {
        Sheet sheet = subHeaderRow.getSheet();
        Row propertyHeaderRow = sheet.getRow(subHeaderRow.getRowNum() + 1);
        ColumnMapper subHeaderMapper = new ColumnMapper(subHeaderRow);
        SubHeader topHeader = new SubHeader(VALUE_HEADER_VALUES);
        List<String> subColumnNames = subHeaderMapper.getColumnOrder();
        // Each group spans from its column to the column before the next group, and the last group
        // runs to the end of the property row. With groups at columns 0, 3 and 5 and the last
        // property cell at 9, the spans are 0-2, 3-4 and 5-9.
        for(int i = 0; i < subColumnNames.size(); ++i) {
            String columnName = subColumnNames.get(i);
            int start = subHeaderMapper.getColumn(columnName), end; 
            if(i < subColumnNames.size() - 1) {
                String nextColumnName = subColumnNames.get(i  + 1);
                end = subHeaderMapper.getColumn(nextColumnName) - 1;
            } else {
                end = propertyHeaderRow.getLastCellNum() - 1;
            }
            ColumnMapper propertyHeaderMapper = new ColumnMapper(propertyHeaderRow, start, end);
            List<String> propertyColumnNames = propertyHeaderMapper.getColumnOrder();
            // The group and property headers are created without fixed columns. Header.getStart
            // later derives each column by adding up the widths of earlier siblings from column 0.
            SubHeader subHeader = topHeader.add(new SubHeader(columnName));
            for(String propertyName : propertyColumnNames) {
                PropertyInfo<?> info = propertyInfo.get(propertyName);
                // An unregistered property name gets metadata built from the name alone.
                if(info == null) info = new PropertyInfo(propertyName, propertyName);
                subHeader.add(new PropertyHeader(info));
            }
        }
        SubHeader dependencyHeader = (SubHeader) topHeader.getHeader(VALUE_HEADER_DEPENDENCIES);
        SubHeader dataHeader = (SubHeader)topHeader.getHeader(VALUE_HEADER_DATA);
        SubHeader distributionHeader = (SubHeader)topHeader.getHeader(VALUE_HEADER_DISTRIBUTION);
        SubHeader referencesHeader = (SubHeader)topHeader.getHeader(VALUE_HEADER_REFERENCES);
        SubHeader exportInfoHeader = (SubHeader)topHeader.getHeader(VALUE_HEADER_EXPORT_INFO);
        int refCol = -1;
        int comCol = -1;
        int tagsCol = -1;
        int guidCol = -1;
        int idCol = -1;
        int typeCol = -1;
        // Maps each index list named in the Dependencies group to its position in that group. Keys
        // are compared by identity, so a lookup succeeds only with the very list object that the
        // definition holds.
        Map<DatabaseIndexList, Integer> indexLists = new IdentityHashMap<DatabaseIndexList, Integer>();
        if(dependencyHeader != null) {
            int listCounter = 0;
            for(Header h : dependencyHeader.getHeaders()) {
                indexLists.put(database.getIndexList(h.getName()), listCounter++);
            }
        }
        if(referencesHeader != null) {
            // -1 marks an absent column, and each optional read below is then skipped.
            comCol = referencesHeader.getHeaderStart(AbstractDatabaseObject.COMMENT.getName());
            refCol = referencesHeader.getHeaderStart(AbstractDatabaseObject.REFERENCE.getName());
        }
        if(exportInfoHeader != null) {
            tagsCol = exportInfoHeader.getHeaderStart(DatabaseInstance.TAGS.getName());
            guidCol = exportInfoHeader.getHeaderStart(DatabaseInstance.DBGUID.getName());
            idCol = exportInfoHeader.getHeaderStart(IDataObject.ID.getName());
            typeCol = exportInfoHeader.getHeaderStart(DatabaseUtil.TYPE.getName());
        }
        // Data rows start two rows below the group row, after the row of property names.
        int r = subHeaderRow.getRowNum() + 2, c = 0;
        for(; r <= sheet.getLastRowNum(); ++r) {
            support.notifyProgress(100 * r / sheet.getLastRowNum(), "Reading " + sheet.getSheetName() + " values");
            try {
                Row row = sheet.getRow(r);
                String name = util.getString(row, 0);
                // Rows with no name in column A are skipped without a message.
                if(name == null) continue;
                DatabaseDefinition definition = database.getDefinition(name);
                if(definition == null) {
                    log(String.format(BelbezoLibMessages.getString("ExcelDatabaseIO.NoDefinitionFoundForErrorMessage"), name), sheet, r, 0);  
                    continue;
                }
                // A row without a tags column or tags cell gets no tags.
                List<DatabaseTag> tags = Collections.emptyList();
                GUID guid = null;
                if(tagsCol != -1) {
                    String tagString = util.getString(row, tagsCol);
                    if(tagString != null) {
                        // Tag names are split from one cell by StringUtil.parseList, and each is
                        // resolved or created.
                        List<String> tagNames = StringUtil.parseList(tagString);
                        tags = createTags(tagNames);
                    }
                }
                if(guidCol != -1) {
                    String guidString = util.getString(row, guidCol);
                    if(guidString != null) {
                        guid = GUID.create(guidString);
                    }
                }
                // Stays null when the row has neither an ID nor a type. Both values are passed on
                // when looking for the instance the row belongs to.
                Map<String, DatabasePropertyValue> propertyValues = null;
                if(idCol != -1) {
                    String idString = util.getString(row, idCol);
                    if(idString != null) {
                        DatabasePropertyType idType = createPropertyType(IDataObject.ID);
                        DatabasePropertyValue idValue = createPropertyValue(idType, idString);
                        propertyValues = CollectionUtil.lazyPut(propertyValues, IDataObject.ID.getName(), idValue);
                    }
                }
                if(typeCol != -1) {
                    String typeString = util.getString(row, typeCol);
                    if(typeString != null) {
                        DatabasePropertyType typeType = createPropertyType(DatabaseUtil.TYPE);
                        DatabasePropertyValue typeValue = createPropertyValue(typeType, typeString);
                        propertyValues = CollectionUtil.lazyPut(propertyValues, DatabaseUtil.TYPE.getName(), typeValue);
                    }
                }
                // database.getInstance is asked first with the row's GUID, tags, definition and
                // property values. When it returns an instance, several rows can add entries to
                // that one instance.
                DatabaseInstance instance = createInstance(sheet.getSheetName(), guid, tags, propertyValues, definition);
                // Slots stay null for blank index cells.
                DatabaseIndex[] indices = new DatabaseIndex[definition.getDimension()];
                for(int i = 0; i < indices.length; ++i) {
                    DatabaseIndexList indexList = definition.getIndexLists().get(i); 
                    // Index cells are read at the list's position in the Dependencies group plus
                    // 2, so that group is expected to start in column C.
                    c = indexLists.get(indexList);
                    String indexName = util.getString(row, c + 2);
                    if(!StringUtil.isEmpty(indexName)) {
                        indices[i] = createIndex(indexList, indexName);
                    }
                }
                // When the model already holds an entry for this instance and these indices, it is
                // reused. This lets consecutive collection rows append their X and Y values to the
                // same collection.
                DatabaseEntry entry = database.getEntry(instance, indices);
                if(entry == null) {
                    entry = database.createEntryFor(instance, indices);
                }
                // The collection columns fold into a single collection value on the entry, while
                // every other data column becomes a typed value of its own.
                for(Header h : dataHeader.getHeaders()) {
                    Cell cell = row.getCell(h.getStart());
                    // Cells without data, as WorkbookWrapper.containsData judges them, are passed
                    // over, leaving earlier values of the entry in place.
                    if(WorkbookWrapper.containsData(cell)) {
                        PropertyInfo<?> info = ((PropertyHeader)h).getInfo();
                        if(h.getName().equals(DatabaseCollection.X_VALUE.getName())) {
                            DatabaseCollection collection = createCollection(entry, DatabaseValueType.TYPE_COLLECTION);
                            // Date cells in the X column are stored as seconds, the unit that
                            // writeEntry turns back into a date for time series.
                            if(util.isDate(row, h.getStart())) {
                                FormattedDateTime time = util.getDate(row, h.getStart());
                                collection.getXValues().add(Double.valueOf(time.getSeconds()));
                            } else {
                                Double time = util.getDouble(row, h.getStart());
                                collection.getXValues().add(time);
                            }
                        } else if(h.getName().equals(DatabaseCollection.Y_VALUE.getName())) {
                            DatabaseCollection collection = createCollection(entry, DatabaseValueType.TYPE_COLLECTION);
                            Double value = util.getDouble(row, h.getStart());
                            collection.getYValues().add(value);
                        } else if(h.getName().equals(DatabaseCollection.CYCLIC.getName())) {
                            DatabaseCollection collection = createCollection(entry, DatabaseValueType.TYPE_COLLECTION);
                            Boolean cyclic = util.getBoolean(row, h.getStart());
                            if(cyclic != null)
                                collection.setCyclic(cyclic);
                        } else if(h.getName().equals(DatabaseCollection.INTERPOLATION.getName())) {
                            DatabaseCollection collection = createCollection(entry, DatabaseValueType.TYPE_COLLECTION);
                            String interpolation = util.getString(row, h.getStart());
                            if(!StringUtil.isEmpty(interpolation)) {
                                DatabaseInterpolationType interpolationType = DatabaseInterpolationType.getByName(interpolation);
                                collection.setInterpolationType(interpolationType);
                            }
                        } else {
                            // Any other data column becomes a value of a type created from the
                            // header's metadata. A model error is printed and only this column is
                            // skipped.
                            try {
                                DatabaseValueType type = DatabaseUtil.createType(database, info.getParameterType(), info.getName(), info.getDescription());
                                readValueWithComments(h.getStart(), type, row, entry);
                            } catch (DatabaseException shallNotPass) {
                                shallNotPass.printStackTrace();
                            }
                        }
                    }
                }
                DatabaseDistribution dbDist = null;
                String distString = null;
                if(distributionHeader != null) {
                    // The first cell of the Distribution group holds the distribution text. Each
                    // argument is then read from the group column named after it, and an argument
                    // whose column is missing is left unset.
                    distString = util.getString(row, distributionHeader.getStart());
                    if(!StringUtil.isEmpty(distString)) {
                        try {
                            IDistribution dist = DistributionParser.getInstance().parse(distString);
                            dbDist = database.getDistribution(dist);
                            // The arguments come from the model's distribution object that matches
                            // the parsed distribution.
                            for(DatabaseDistributionArgument argType : dbDist.getArguments()) {
                                c = distributionHeader.getHeaderStart(argType.getName());
                                if(c != -1) {
                                    Object value = readValue(row, c, argType);
                                    entry.setValue(argType, value);
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                            throw new ExcelException(e.getMessage(), row, distributionHeader.getStart());
                        }
                    }
                }
                // The distribution is attached only after its argument values are stored.
                if(dbDist != null)
                    entry.setDistribution(dbDist);
                
                if(refCol != -1) {
                    String refs = util.getRichString(row, refCol);
                    // The ids replace any ids the entry already had. Their order follows the
                    // HashMap's keys, which need not match the order in the cell.
                    Map<Integer, DatabaseReference> references = createReferences(refs);
                    if(references != null) {
                        entry.setReferenceIds(new ArrayList<Integer>(references.keySet()));
                    }
                }
                
                if(comCol != -1) {
                    String coms = util.getRichString(row, comCol);
                    createComments(entry, coms);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                if(e.getMessage() != null)
                    log(String.format(BelbezoLibMessages.getString("ExcelDatabaseIO.ReadingRowErrorMessage"), e.getMessage()), sheet, r, -1);
            }
        }
        // When the loop completes this is one past the last row of the sheet, since the loop only
        // ends at the end of the sheet.
        return r;
    }

    /**
     * The row is stored 1-based to match spreadsheet numbering, and the column as letters, so row
     * 4, column 27 is reported as row 5, column AB. A column of -1 gives no column, and a row of
     * -1 gives row 0.
     */
    private void log(String message, Sheet sheet, int row, int cell) {
        if(log == null) log = new ArrayList<ExcelDatabaseLogEntry>();
        log.add(new ExcelDatabaseLogEntry(message, file, sheet.getSheetName(), row + 1, cell != -1 ? CellReference.convertNumToColString(cell) : null));        
    }

    /**
     * Returns the entry's collection, creating an empty one on first use: id -1, empty X and Y
     * lists, MAP type, end-value interpolation and not cyclic. The new collection is always stored
     * under TYPE_COLLECTION whatever type was used for the lookup, and every caller here looks it
     * up with TYPE_COLLECTION.
     */
    private DatabaseCollection createCollection(DatabaseEntry entry, DatabaseValueType typeLookupData) {
        DatabaseCollection collection = (DatabaseCollection) entry.getObject(typeLookupData);
        if(collection == null) {
            collection = new DatabaseCollection(-1, 
                    new ArrayList<Double>(), new ArrayList<Double>(),
                    DatabaseCollectionType.MAP, DatabaseInterpolationType.INTERPOLATION_USE_END_VALUES, false, null);
            entry.setValue(DatabaseValueType.TYPE_COLLECTION, collection);
        }
        return collection;
    }

    /**
     * A value is stored even when the cell is empty if the cell carries a comment, so that the
     * comment has a value object to attach to. The comment text is split into separate comments at
     * the separator characters.
     */
    private void readValueWithComments(int valueCol, DatabaseValueType type, Row row, DatabaseEntry entry) {
        Object d = readValue(row, valueCol, type);
        String commentText = util.getComment(row, valueCol);
        if(d != null || !StringUtil.isEmpty(commentText)) {
            entry.setValue(type, d);
            if(!StringUtil.isEmpty(commentText)) {
                createComments(entry.getValue(type), commentText);
            }
        }
    }

    /**
     * Chooses the cell reader by the value class of the type. Double arrays and collections are
     * parsed from the cell text, any other class gets the cell's raw value, and a missing cell
     * gives null.
     */
    public Object readValue(Row row, int i, DatabaseValueType type) {
        if(row.getCell(i) != null) {
            Class<?> clazz = type.getType();
            Object o;
            if(clazz == Double.class) {
                o = util.getDouble(row, i);
            } else if(clazz == Integer.class) {
                o = util.getInt(row.getCell(i));
            } else if(clazz == String.class) {
                o = util.getString(row, i);
            } else if(clazz == FormattedDateTime.class) {
                o = util.getDate(row, i);
            } else if(clazz == double[].class) {
                String s = util.getString(row, i);
                o = StringUtil.parseDoubleArray(s);
            } else if(clazz == Boolean.class) {
                o = util.getBoolean(row.getCell(i));
            } else if(clazz == DatabaseCollection.class) {
                String s = util.getString(row, i);
                double[] array = StringUtil.parseDoubleArray(s);
                o = new DatabaseCollection(array);
            } else {
                o = util.getValue(row, i);
            }        
            return o;
        }
        return null;
    }

    /**
     * Each name is resolved or created, so a repeated name puts the same tag in the list twice.
     */
    private List<DatabaseTag> createTags(List<String> tagNames) {
        List<DatabaseTag> tags = new ArrayList<DatabaseTag>();
        for(String tagName : tagNames) {
            DatabaseTag tag = database.getTag(tagName);
            if(tag == null) {
                tag = database.createTag(tagName);
            }
            tags.add(tag);
        }    
        return tags;
    }

    /**
     * Only a newly created instance receives the property values and is registered under this
     * sheet. An existing instance, possibly from another sheet, is returned unchanged.
     */
    private DatabaseInstance createInstance(String sheetName, GUID guid, List<DatabaseTag> tags, Map<String, DatabasePropertyValue> propertyValues, DatabaseDefinition definition) {
        DatabaseInstance instance;
        instance = database.getInstance(guid, tags, definition, propertyValues);
        if(instance == null) {
            instance = database.createInstance(definition, guid, tags, null);
            database.setPropertyValues(instance, propertyValues);
            database.addInstance(sheetName, instance);
        }
        return instance;
    }

    /**
     * Categories created here get an empty description.
     */
    private DatabaseCategory createCategory(String name) {
        DatabaseCategory category;
        category = database.getCategory(name);
        if(category == null) {
            category = database.createCategory(name, "");
        }
        return category;
    }

    /**
     * Index lists created while reading have type NONE and no indices; indices are added as value
     * rows name them.
     */
    private DatabaseIndexList createIndexList(String name) {
        DatabaseIndexList list;
        list = database.getIndexList(name);
        if(list == null) {
            list = database.addIndexList(name, DatabaseIndexList.IndexListType.NONE, null, null, new ArrayList<>());
        }
        return list;
    }


    /**
     * Indices are looked up within their own list, so the same name in two lists gives two
     * indices.
     */
    private DatabaseIndex createIndex(DatabaseIndexList list, String name) {
        DatabaseIndex index;
        index = list.getIndexByName(name);
        if(index == null) {
            index = database.addIndex(list, name);
        }
        return index;
    }

    /**
     * Property types are shared by name. The first use creates the type from the metadata's class
     * and description.
     */
    private DatabasePropertyType createPropertyType(PropertyInfo<?> info) {
        DatabasePropertyType type = database.getPropertyType(info.getName());
        if(type == null) {
            type = database.createPropertyType(info.getName(), info.getParameterType(), info.getDescription());
        }
        return type;
    }

    /**
     * Returns the model's existing value for this type and value when there is one, so repeated
     * IDs or types do not create duplicates.
     */
    private DatabasePropertyValue createPropertyValue(DatabasePropertyType type, Object value) {
        DatabasePropertyValue propertyValue = database.getPropertyValue(type, value);
        if(propertyValue == null) {
            propertyValue = database.createPropertyValue(type, value);
        }
        return propertyValue;
    }

    /**
     * Null is treated as the empty unit name, so all unitless definitions share one unit.
     */
    private DatabaseUnit createUnit(String unitName) {
        if(unitName == null) unitName = "";
        DatabaseUnit unit = database.getUnit(unitName);
        if(unit == null) unit = database.createUnit(unitName);
        return unit;
    }

    /**
     * Scans from the first row to the one before the last, skipping missing rows. A Definitions
     * title on the last row could have no row of column names under it anyway.
     */
    private Row getDefinitionsRow(Sheet sheet) {
        for(int i = sheet.getFirstRowNum(); i < sheet.getLastRowNum(); ++i) {
            Row row = sheet.getRow(i);
            if(row != null) {
                if(HEADER_DEFINITIONS.equals(util.getString(row.getCell(0))))
                    return row;
            }
        }
        return null;
    }

    /**
     * Looks for the values group row, whose column A holds the Parameter title, starting at row r.
     * The last row is not checked because a group row needs a property row below it.
     */
    private Row getValuesRow(Sheet sheet, int r) {
        for(int i = r; i < sheet.getLastRowNum(); ++i) {
            Row row = sheet.getRow(i);
            String name = util.getString(row, 0);
            if(VALUE_HEADER_PARAMETER.equals(name)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Replaces util, so the previous workbook is no longer reachable through this object.
     */
    private void createWorkbook() throws InvalidFormatException, IOException {    
        util = WorkbookWrapper.createFor(file);
    }

    /**
     * The sheets share progress 0-50, column packing takes 50-80 and saving starts at 80, so with
     * 4 sheets sheet 1 reports in 12-25. The support field is swapped for each sheet's sub-range
     * because writeSheet and its helpers report through the field, and it is restored to the
     * parent afterwards.
     */
    private void writeWorkbook() throws ExcelException {
        support.notifyStarted();
        support.notifyProgress(0, "Creating workbook");
        try {
            createWorkbook();
        } catch (Exception e) {
            throw new ExcelException(e.getMessage());
        }
        IProgressSupport parent = support;
        int n = database.getNumberOfSheets();
        // With this option, a separate Definitions sheet holding the definitions comes first and
        // every model sheet gets only values. Otherwise each sheet holds its own definitions and,
        // unless the include option says definitions only, its values.
        boolean definitionsOnPageOne = Boolean.TRUE.equals(exportInfo.get("definitions-on-first-page"));
        if(definitionsOnPageOne) {
            writeDefinitionsSheet();
            for(int i = 0; i < n; ++i) {
                String sheetName = database.getSheet(i);
                support = new DefaultProgressSupport(parent, i * 50 / n, (i + 1) * 50 / n);
                writeSheet(sheetName, false, true);
            }
        } else {
            for(int i = 0; i < n; ++i) {
                String sheetName = database.getSheet(i);
                support = new DefaultProgressSupport(parent, i * 50 / n, (i + 1) * 50 / n);
                writeSheet(sheetName);
            }
        }
        support = parent;
        // Packing is optional; without it progress jumps from the sheets straight to 80 for
        // saving.
        boolean adjustWidths = Boolean.TRUE.equals(exportInfo.get("pack-columns"));
        if(adjustWidths) {
            IProgressSupport packSupport = new DefaultProgressSupport(support, 50, 80); 
            util.autoSetWidths(30, packSupport);
        }
        support.notifyProgress(80, "Saving workbook");
        try {
            // A failure while storing loses its type and keeps only its message.
            util.store(file);
        } catch (Exception e) {
            throw new ExcelException(e.getMessage());
        }
        support.notifyFinished();
    }

    /**
     * Definitions are always written here; values are left out only when the include option equals
     * DEFINITIONS_ONLY.
     */
    private void writeSheet(String sheetName) {
        writeSheet(sheetName, true, !Include.DEFINITIONS_ONLY.equals(exportInfo.get("include")));
    }

    private void writeSheet(String sheetName, boolean definitions, boolean values) {
        writeSheet(sheetName, definitions, values, null);
    }

    /**
     * The Definitions sheet writes no values, and its statistics are built with a null sheet name.
     */
    private void writeDefinitionsSheet() {
        writeSheet(HEADER_DEFINITIONS, true, false, createSheetStatistics(null));
    }

    /**
     * A stats object that is passed in is used as it is; otherwise one is built for this sheet.
     * The blocks are written back to back, so the values header starts on the row right after the
     * last definition.
     */
    private void writeSheet(String sheetName, boolean definitions, boolean values, SheetStatistics stats) {
        Sheet sheet = util.createSheet(sheetName);
        if(stats == null) {
            statistics = createSheetStatistics(sheetName);
        } else {
            statistics = stats;
        }
        int r = 0;
        if(definitions) {
            support.notifyProgress(0, "Writing definitions for " + sheetName);
            r = writeDefinitionHeader(0, sheet);
            for(DatabaseDefinition def : statistics.getDefinitions()) {
                r = writeDefinition(r, sheet, def);
            }
        }
        if(values) {
            r = writeValuesHeader(r, sheet);
            int n = statistics.getEntries().size(), c = 0; 
            for(DatabaseEntry entry : statistics.getEntries()) {
                // Entry progress is reported as a count out of the total number of entries.
                support.notifyProgress(c++, n, null);
                r = writeEntry(r, sheet, entry);
            }
        }
    }

    /**
     * Boolean options missing from the map count as false, and value-types is null when it is not
     * given.
     */
    protected SheetStatistics createSheetStatistics(String sheetName) {
        return new SheetStatistics(sheetName, filter, database, Boolean.TRUE.equals(exportInfo.get("export-empty-values")), 
                Boolean.TRUE.equals(exportInfo.get("export-default-for-empty")), 
                Boolean.TRUE.equals(exportInfo.get("export-default-indices")),
                (Set)exportInfo.get("value-types"));
    }

    /**
     * Writes the title row and the column-name row, and returns the row after them. With r = 0 and
     * 3 definitions, the titles take rows 0 and 1, the definitions rows 2-4, and the auto filter
     * covers rows 1-4.
     */
    private int writeDefinitionHeader(int r, Sheet sheet) {
        Row row = sheet.createRow(r++);
        CellStyle largeHeaderStyle = createLargeHeaderStyle();
        util.createCell(row, 0, largeHeaderStyle, HEADER_DEFINITIONS);
        List<String> header = statistics.getDefinitionHeader();
        // The border, and any merge, spans from column A to the last definition column.
        int lastCol = header.size() - 1;
        CellRangeAddress region = new CellRangeAddress(r - 1, r - 1, 0, lastCol);
        RegionUtil.setBorderBottom(BorderStyle.MEDIUM, region, sheet);
        if(mergeHeaders) {
            sheet.addMergedRegion(region);
        }
        row.setHeightInPoints(30);
        row = sheet.createRow(r++);
        CellStyle subHeaderStyle = createSubHeaderStyle();
        for(int i = 0; i < header.size(); ++i) {
            util.createCell(row, i, subHeaderStyle, header.get(i));
        }
        region = new CellRangeAddress(r - 1, r - 1, 0, lastCol);
        RegionUtil.setBorderBottom(BorderStyle.MEDIUM, region, sheet);
        RegionUtil.setBorderRight(BorderStyle.MEDIUM, region, sheet);
        if(HeaderFilter.DEFINITION.equals(exportInfo.get("header-filter"))) {
            CellRangeAddress address = new CellRangeAddress(r - 1, r - 1 + statistics.getDefinitions().size(), 0, lastCol);
            sheet.setAutoFilter(address);
        }
        return r;
    }

    /**
     * Writes three rows: the Values title, the group names and the property names, the same pair
     * of group row and property row below it that readValues reads. When chosen, the auto filter
     * sits on the property row across every values column.
     */
    private int writeValuesHeader(int r, Sheet sheet) {
        CellStyle largeHeaderStyle = createLargeHeaderStyle();  
        CellStyle subHeaderStyle = createSubHeaderStyle();
        CellStyle subSubHeaderStyle = createSubSubHeaderStyle();
        Row topHeaderRow = sheet.createRow(r++);
        Row subHeaderRow = sheet.createRow(r++);
        Row propertyHeaderRow = sheet.createRow(r++);
        topHeaderRow.setHeightInPoints(30);
        SubHeader valueHeader = statistics.getValueHeader();
        createHeader(valueHeader, topHeaderRow, largeHeaderStyle);
        for(Header subHeader : valueHeader.getHeaders()) {
            createHeader(subHeader, subHeaderRow, subHeaderStyle);
            for(Header propertyHeader : ((SubHeader)subHeader).getHeaders()) {
                createHeader(propertyHeader, propertyHeaderRow, subSubHeaderStyle);
            }
        }
        if(HeaderFilter.VALUE.equals(exportInfo.get("header-filter"))) {
            CellRangeAddress address = new CellRangeAddress(r - 1, r - 1, 0, valueHeader.getEnd());
            sheet.setAutoFilter(address);
        }
        return r;
    }

    /**
     * A group writes its name in its first column and styled empty cells across the rest of its
     * span, so the fill and borders cover the whole group. A single property gets a right border
     * only when it is the last of its group, which marks the group's edge.
     */
    private void createHeader(Header header, Row row, CellStyle style) {
        util.createCell(row, header.getStart(), style, header.getName());
        Sheet sheet = row.getSheet();
        if(header instanceof SubHeader) {
            for(int i = header.getStart() + 1; i <= header.getEnd(); ++i) {
                util.createCell(row, i, style, null);
            }
            int r = row.getRowNum();
            CellRangeAddress region = new CellRangeAddress(r, r, header.getStart(), header.getEnd());
            RegionUtil.setBorderBottom(BorderStyle.MEDIUM, region, sheet);
            RegionUtil.setBorderRight(BorderStyle.MEDIUM, region, sheet);
            if(mergeHeaders) {
                sheet.addMergedRegion(region);
            }
        } else {
            if(header.isLast()) {
                int r = row.getRowNum();
                CellRangeAddress region = new CellRangeAddress(r, r, header.getStart(), header.getEnd());
                RegionUtil.setBorderRight(BorderStyle.MEDIUM, region, sheet);
            }
        }
    }

    /**
     * Writes one definition row. Cells go to the column SheetStatistics gives for each property,
     * and the name and index lists pass through the same property filter as every other property.
     */
    private int writeDefinition(int r, Sheet sheet, DatabaseDefinition def) {
        Row row = sheet.createRow(r++);
        writeDefinitionProperty(row, DatabaseDefinition.NAME.getKey(), def.getName());
        writeDefinitionProperty(row, DatabaseDefinition.DEPENDENCIES.getKey(), StringUtil.toString(def.getIndexLists()));
        if(def.getUnit() != null) {
            // The unit is looked up by name in UnitFactory so that it is written as a unit object.
            IUnit unit = UnitFactory.getUnit(def.getUnit().getName());
            writeDefinitionProperty(row, DatabaseDefinition.UNIT.getKey(), unit);
        }
        for(String property : def.getPropertyKeys()) {
            writeDefinitionProperty(row, property, def.getProperty(property));
        }
        return r;
    }

    /**
     * Empty values and properties rejected by the filter leave the cell blank. Symbols are
     * rendered from their HTML form into rich text and descriptions become rich text, both with
     * the wrap style; collections are joined into text.
     */
    private void writeDefinitionProperty(Row row, String property, Object value) {
        if(!StringUtil.isEmpty(value)) {
            CellStyle style = null;
            if(filter.acceptProperty(property)) {
                Object data;
                if(value instanceof ISymbol) {
                    data = util.getRichTextString(((ISymbol)value).toHTML(false));
                    style = getWrapStyle();
                } else if(DatabaseDefinition.DESCRIPTION.getName().equals(property)) {
                    data = util.getRichTextString((String) value);
                    style = getWrapStyle();
                } else if(value instanceof Collection) {
                    data = StringUtil.toString((Collection) value);
                } else {
                    data = value;
                }
                util.createCell(row, statistics.getDefinitionColumn(property), style, data);
            }
        }
    }

    /**
     * Writes one row for a plain entry, or one row per X value for a collection entry, and returns
     * the row after the last. Every row repeats the name, unit, indices, tags, GUID, ID and type,
     * so readValues matches each row to the same instance and entry and appends its point. Values,
     * distribution, references and comments appear only on the first row.
     */
    private int writeEntry(int r, Sheet sheet, DatabaseEntry entry) {
        DatabaseInstance instance = entry.getInstance();
        DatabaseDefinition def = instance.getDefinition();
        DatabaseCollection lookupData = null;
        lookupData = (DatabaseCollection)entry.getObject(DatabaseValueType.TYPE_COLLECTION);
        // A collection with no X values gives 0 rows, so such an entry writes nothing.
        int noRows = lookupData != null ? lookupData.getXValues().size() : 1;
        Row row;
        int c = 0;
        DatabaseValue value;
        // With ROWS every row flips the shade, and with ENTRIES all rows of one entry share a
        // shade. With INSTANCES the shade changes only when the instance differs from the previous
        // entry's. With no option the counter is not advanced.
        AlternateBackground alternateBackground = (AlternateBackground)exportInfo.get("alternate-background");
        if(AlternateBackground.INSTANCES.equals(alternateBackground)) {
            if(instance != previousInstance)
                ++alternate;
            previousInstance = instance;
        } else if(AlternateBackground.ENTRIES.equals(alternateBackground)) {
            ++alternate;
        }
        for(int entryRow = 0; entryRow < noRows; ++entryRow) {
            if(AlternateBackground.ROWS.equals(alternateBackground)) {
                ++alternate;
            }
            // Keeps only the low bit, so a counter at 2 becomes 0 and the row is left unshaded.
            alternate &= 1;
            row = sheet.createRow(r++);
            c = statistics.getValueColumn(DatabaseDefinition.NAME.getName());
            util.createCell(row, c, null, def.getName());
            // The unit is written only when the filter accepts it, while the name is always
            // written. The GUID, ID and type below likewise each need both filter acceptance and a
            // value.
            if(filter.acceptProperty(DatabaseDefinition.UNIT.getName()) && def.getUnit() != null) {
                c = statistics.getValueColumn(DatabaseDefinition.UNIT.getName());
                IUnit unit = UnitFactory.getUnit(def.getUnit().getName());
                setUnit(row.createCell(c), unit);
            }
            for(int i = 0; i < def.getDimension(); ++i) {
                DatabaseIndex index = entry.getIndex(i);
                if(index != null) {
                    c = statistics.getIndexListColumn(def.getIndexList(i));
                    util.createCell(row, c, null, index.getName());
                }
            }
            if(statistics.hasTags()) {
                c = statistics.getValueColumn(DatabaseInstance.TAGS.getName());
                util.createCell(row, c, null, StringUtil.toString(instance.getTags()));
            }
            if(filter.acceptProperty(DatabaseInstance.DBGUID.getName()) && instance.getGuid() != null) {
                c = statistics.getValueColumn(DatabaseInstance.DBGUID.getName());
                util.createCell(row, c, null, StringUtil.toString(instance.getGuid().toString()));
            }
            DatabasePropertyValue id = instance.getPropertyValue(IDataObject.ID.getName());
            if(filter.acceptProperty(IDataObject.ID.getName()) && id != null) {
                c = statistics.getValueColumn(IDataObject.ID.getName());
                util.createCell(row, c, null, id.getValue());
            }
            DatabasePropertyValue objectType = instance.getPropertyValue(DatabaseUtil.TYPE.getName());
            if(filter.acceptProperty(DatabaseUtil.TYPE.getName()) && objectType != null) {
                c = statistics.getValueColumn(DatabaseUtil.TYPE.getName());
                util.createCell(row, c, null, objectType.getValue());
            }
            // Rows after the first write point entryRow of the collection; the first point is
            // written by writeValueWithComments along with the other values.
            if(entryRow > 0) {
                Double xValue = lookupData.getXValues().get(entryRow);
                if(xValue != null) {
                    c = statistics.getValueColumn(DatabaseCollection.X_VALUE.getName());
                    // Time series keys are stored as seconds and are written back as dates using
                    // the collection's key pattern.
                    if(lookupData.getCollectionType() == DatabaseCollectionType.TIME_SERIES) {
                        String pattern = lookupData.getKeyPattern();
                        long seconds = xValue.longValue();
                        FormattedDateTime dateTime = new FormattedDateTime(pattern, seconds);
                        System.out.println(dateTime);
                        util.createCell(row, c, null, dateTime);
                    } else {
                        util.createCell(row, c, null, xValue);
                    }
                }
                List<Double> yValues = lookupData.getYValues();
                // There may be fewer Y values than X values; a missing or null one leaves the cell
                // empty.
                if(yValues != null && entryRow < yValues.size()) {
                    Double yValue = yValues.get(entryRow);
                    if(yValue != null) {
                        c = statistics.getValueColumn(DatabaseCollection.Y_VALUE.getName());
                        util.createCell(row, c, null, yValue);
                    }
                }
            } else {
                if(statistics.getDataTypes().size() > 0) {
                    for(DatabaseValueType type : statistics.getDataTypes()) {
                        writeValueWithComments(entry, row, type);
                    }
                }
                if(statistics.hasPDF()) {
                    DatabaseDistribution dist = entry.getDistribution();
                    if(dist != null) {
                        // The PDF column gets the text from createDistributionString, and each
                        // argument value goes to its named column in the distribution group.
                        StringBuilder buffer = createDistributionString(dist);
                        c = statistics.getValueColumn(DatabaseEntry.PDF.getName());
                        util.createCell(row, c, null, buffer.toString());
                        for(DatabaseValueType type : statistics.getDistributionTypes()) {
                            value = entry.getValue(type);
                            if(value != null) {
                                String comments = DatabaseUtil.getCommentText(database.getComments(value.getCommentIds()));
                                Object o = null;
                                if(type.getType() == DatabaseCollection.class) {
                                    o = StringUtil.toString(((DatabaseCollection)value.getValue()).getXValues());
                                } else {
                                    o = value.getValue();
                                }
                                c = statistics.getDistributionHeader().getHeaderStart( type.getName());
                                util.createCell(row, c, null, o, comments);
                            }
                        }
                    }
                }
                // References and comments are written as rich text built from their HTML form, and
                // only when SheetStatistics reports such columns and the filter accepts them.
                if(statistics.hasEntryReferences() && filter.acceptProperty(AbstractDatabaseObject.REFERENCE.getName()) && !CollectionUtil.isEmpty(entry.getReferenceIds())) {
                    String html = DatabaseUtil.getReferenceText(database.getReferences(entry.getReferenceIds()));
                    RichTextString text = util.getRichTextString(html);
                    c = statistics.getValueColumn(AbstractDatabaseObject.REFERENCE.getName());
                    util.createCell(row, c, getWrapStyle(), text);
                }
                if(statistics.hasEntryComments() && filter.acceptProperty(AbstractDatabaseObject.COMMENT.getName()) && !CollectionUtil.isEmpty(entry.getCommentIds())) {
                    String html = DatabaseUtil.getCommentText(database.getComments(entry.getCommentIds()));
                    RichTextString text = util.getRichTextString(html);
                    c = statistics.getValueColumn(AbstractDatabaseObject.COMMENT.getName());
                    util.createCell(row, c, getWrapStyle(), text);
                }
            }
            // Shading is applied after the values are written and runs over every cell up to the
            // row's last cell number. It therefore replaces those cells' styles, the wrap style
            // included.
            if(alternate == 1) {
                applyBackground(HSSFColor.GREY_25_PERCENT.index, row, 0, row.getLastCellNum());
            }
        }
        return r;
    }

    /**
     * Gives every cell from startCol to endCol, both included, the cached shaded style.
     * CellUtil.getCell creates missing cells, so gaps are shaded too.
     */
    public void applyBackground(int background, Row row, int startCol, int endCol) {
        row.getSheet();
        Cell cell;
        CellStyle shaded = createShadedStyle();
        for(int c = startCol; c <= endCol; ++c) {
            cell = CellUtil.getCell(row, c);
            cell.setCellStyle(shaded);
        }
    }

    /**
     * Does nothing when the entry has no value of this type. A collection value writes only its
     * first point here, with the value's comments attached to the X cell, plus cyclic and
     * interpolation when they are accepted and have columns. Any other value goes to its column in
     * the distribution group for distribution arguments, or in the data group otherwise, with its
     * comments on the cell.
     */
    private void writeValueWithComments(DatabaseEntry entry, Row row, DatabaseValueType type) {
        DatabaseValue value = entry.getValue(type);
        if(value != null) {
            String comments = DatabaseUtil.getCommentText(database.getComments(value.getCommentIds()));
            if(DatabaseValueType.TYPE_COLLECTION.equals(type)) {
                int c = statistics.getValueColumn(DatabaseCollection.X_VALUE.getName());
                DatabaseCollection lookupData = (DatabaseCollection)value.getValue();
                String timeComments = DatabaseUtil.getCommentText(database.getComments(value.getCommentIds()));
                if(lookupData.getCollectionType() == DatabaseCollectionType.TIME_SERIES) {
                    String pattern = lookupData.getKeyPattern();
                    long seconds = lookupData.getXValues().get(0).longValue();
                    FormattedDateTime dateTime = new FormattedDateTime(pattern, seconds);
                    System.out.println(dateTime);
                    util.createCell(row, c, null, dateTime, timeComments);
                } else {
                    util.createCell(row, c, null, lookupData.getXValues().get(0), timeComments);
                }
                if(!lookupData.getYValues().isEmpty() && lookupData.getYValues().get(0) != null) {
                    c = statistics.getValueColumn(DatabaseCollection.Y_VALUE.getName());
                    util.createCell(row, c, null, lookupData.getYValues().get(0));
                }
                if(filter.acceptProperty(DatabaseCollection.CYCLIC.getName())) {
                    c = statistics.getValueColumn(DatabaseCollection.CYCLIC.getName());
                    if(c != -1)
                        util.createCell(row, c, null, lookupData.isCyclic());
                }
                if(filter.acceptProperty(DatabaseCollection.INTERPOLATION.getName())) {
                    c = statistics.getValueColumn(DatabaseCollection.INTERPOLATION.getName());
                    if(c != -1)
                        util.createCell(row, c, null, lookupData.getInterpolationType().toString());
                }
            } else {
                Object o;
                if(type.getType() == DatabaseCollection.class) {
                    o = StringUtil.toString(((DatabaseCollection)value.getValue()).getXValues());
                } else {
                    o = value.getValue();
                }
                int c;
                if(type instanceof DatabaseDistributionArgument) {
                    c = statistics.getDistributionHeader().getHeaderStart(type.getName());
                } else {
                    c = statistics.getDataHeader().getHeaderStart(type.getName());
                }
                util.createCell(row, c, null, o, comments);
            }
        }
    }

    /**
     * Builds the distribution symbol followed by the argument symbols in brackets, separated by
     * commas: symbol N with arguments a and b gives N(a,b).
     */
    private StringBuilder createDistributionString(DatabaseDistribution dist) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(dist.getSymbol());
        buffer.append('(');
        for(Iterator<DatabaseDistributionArgument> i = dist.getArguments().iterator(); i.hasNext(); ) {
            DatabaseDistributionArgument arg = i.next();
            buffer.append(arg.getSymbol());
            if(i.hasNext()) buffer.append(",");
        }
        buffer.append(")");
        return buffer;
    }

    /**
     * Returns null for empty text, so the caller leaves the entry's references unchanged. Each
     * item is first matched whole against existing references. An unknown item is split at its
     * first hash, so "R1#Annual report" creates name R1 with description Annual report, and an
     * item without a hash gets a null description. Keys are reference ids, so an item given twice
     * counts once.
     */
    private Map<Integer, DatabaseReference> createReferences(String text) {
        if(StringUtil.isEmpty(text)) {
            return null;
        }
        Map<Integer, DatabaseReference> refs = new HashMap<Integer, DatabaseReference>(1);
        StringTokenizer tokenizer = new StringTokenizer(text, REFERENCE_SEPARATOR);
        while(tokenizer.hasMoreElements()) {
            String refText = tokenizer.nextToken();
            DatabaseReference ref = database.getReference(refText);
            if(ref == null) {
                String name = null, desc = null;
                int div = refText.indexOf(NAME_REFERENCE_SEPARATOR);
                if(div != -1) {
                    name = refText.substring(0, div);
                    desc = refText.substring(div + 1);
                } else {
                    name = refText;
                }
                ref = database.createReference(name, desc);
            }
            refs.put(ref.getId(), ref);
        }
        return refs;
    }

    /**
     * Each item between separator characters becomes its own comment on the object; empty text
     * adds nothing.
     */
    private void createComments(AbstractDatabaseObject object, String text) {
        if(StringUtil.isEmpty(text)) {
            return;
        }
        StringTokenizer tokenizer = new StringTokenizer(text, REFERENCE_SEPARATOR);
        while(tokenizer.hasMoreElements()) {
            String comText = tokenizer.nextToken();
            database.addComment(object, comText);
        }
    }

    /**
     * A null unit leaves the cell untouched; otherwise the wrapper renders the unit as rich text.
     */
    protected void setUnit(Cell cell, IUnit unit) {
        if(unit != null) {
            RichTextString text = util.writeUnit(unit);
            cell.setCellValue(text);
        }
    }
    
    /**
     * Cached per write: bold text on a solid fill, given to the wrapper both as a palette index
     * and as RGB 224, 224, 240.
     */
    protected CellStyle createSubHeaderStyle() {
        CellStyle style = (CellStyle)exportInfo.get(SUB_HEADER_STYLE);
        if(style == null) {
            style = util.createCellStyle();
            Font font = util.createFont();
            font.setBold(true);
            style.setFont(font);
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            util.setBackgroundColor(style, HSSFColor.HSSFColorPredefined.LIGHT_GREEN.getIndex(), 224, 224, 240);
            exportInfo.put(SUB_HEADER_STYLE, style);
        }
        return style;
    }

    /**
     * Cached per write like the sub-header style, with the same fill and a thick bottom border
     * instead of bold text.
     */
    protected CellStyle createSubSubHeaderStyle() {
        CellStyle style = (CellStyle)exportInfo.get(SUB_SUB_HEADER_STYLE);
        if(style == null) {
            style = util.createCellStyle();
            style.setBorderBottom(BorderStyle.THICK);
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            util.setBackgroundColor(style, HSSFColor.HSSFColorPredefined.LIGHT_GREEN.getIndex(), 224, 224, 240);
            exportInfo.put(SUB_SUB_HEADER_STYLE, style);
        }
        return style;
    }

    /**
     * Unlike the other styles this one is not cached, so each header block gets a new style with
     * 14 point text.
     */
    protected CellStyle createLargeHeaderStyle() {
        CellStyle largeHeaderStyle = null;
        largeHeaderStyle = util.createCellStyle();
        Font font = util.createFont();
        font.setFontHeightInPoints((short)14);
        largeHeaderStyle.setFont(font);
        return largeHeaderStyle; 
    }

    /**
     * Cached per write, so every shaded cell shares one style object.
     */
    protected CellStyle createShadedStyle() {
        CellStyle style = (CellStyle)exportInfo.get(SHADED_STYLE);
        if(style == null) {
            style = util.createCellStyle();
            util.setBackgroundColor(style, HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex(), 224, 224, 224);
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            exportInfo.put(SHADED_STYLE, style);
        }
        return style;
    }

    /**
     * Cached per write, and used for rich text cells such as symbols, descriptions, references and
     * comments.
     */
    private CellStyle getWrapStyle() {
        CellStyle style = (CellStyle)exportInfo.get(STYLE_WRAP_TEXT);
        if(style == null) {
            style = util.createCellStyle();
            style.setWrapText(true);
            exportInfo.put(STYLE_WRAP_TEXT, style);
        }
        return style;
    }

    /**
     * Null is replaced by IProgressSupport.NULL_SUPPORT, so the rest of the code reports progress
     * without null checks.
     */
    private void setProgressSupport(IProgressSupport support) {
        if(support == null) {
            support = IProgressSupport.NULL_SUPPORT;
        }
        this.support = support;
    }

    /**
     * Only sets the application name and connects the default database model; it neither reads nor
     * writes a workbook.
     */
    public static void main(String[] args) throws InvalidFormatException, IOException, SQLException {
        Resources.setApplicationName("faciliadb");
        DefaultDatabaseModel.getModel().connect();
    }

    /**
     * Works on the workbook of the last read or write, since util is kept after those calls.
     * Before any read or write, util is still null.
     */
    public void packColumns(IProgressSupport support) {
        util.autoSetWidths(support);
    }

    /**
     * A named group of headers whose width is the sum of its children's widths, so a group spans
     * all the columns beneath it.
     */
    public static class SubHeader extends Header {

        List<Header> headers = new ArrayList<Header>();

        public SubHeader(String name) {
            this(name, -1);
        }

        /**
         * -1 signals that no child has this name.
         */
        public int getHeaderStart(String name) {
            Header h = getHeader(name);
            return h != null ? h.getStart() : -1;
        }

        /**
         * Linear search that returns the first child with this name.
         */
        public Header getHeader(String name) {
            for(Header h : headers) {
                if(h.getName().equals(name)) {
                    return h;
                }
            }
            return null;
        }

        public int getSize() {
            return headers.size();
        }
        
        public Header getHeader(int index) {
            return headers.get(index);
        }
        
        public SubHeader(String name, int start) {
            super(name, start);
        }

        /**
         * Setting the parent is what lets a child without a fixed start find its column through
         * getPosition.
         */
        public <T extends Header> T add(T header) {
            headers.add(header);
            header.setParent(this);
            return header;
        }

        public List<Header> getHeaders() {
            return headers;
        }

        /**
         * The group's start plus the widths of earlier siblings. In a group starting at column 5
         * with three single-column children, the third sits at 7. A header not in the list gets
         * the group's own start.
         */
        public int getPosition(Header child) {
            int pos = getStart();
            int index = headers.indexOf(child);
            for(int i = 0; i < index; ++i) {
                pos += headers.get(i).getWidth();
            }
            return pos;
        }
        
        /**
         * An empty group has width 0, so its end is one column before its start.
         */
        @Override
        public int getWidth() {
            int width = 0;
            for(Header header : headers) {
                width += header.getWidth();
            }
            return width;
        }

        /**
         * Finds a direct property child by property name and returns its column, or -1.
         */
        public int getColumn(String property) {
            for(Header h : headers) {
                if(h instanceof PropertyHeader) {
                    PropertyHeader ph = (PropertyHeader) h;
                    if(property.equals(ph.getProperty()))
                        return ph.getStart();
                }
            }
            return -1;
        }
        
    }

    /**
     * A single-column leaf header carrying the metadata used to parse or label its column.
     */
    public static class PropertyHeader extends Header {

        PropertyInfo<?> property;

        /**
         * Builds the metadata with an empty description.
         */
        public PropertyHeader(String key, String name, Class<?> type) {
            this(new PropertyInfo(key, name, type, ""));
        }

        public PropertyInfo<?> getInfo() {
            return property;
        }
        
        public PropertyHeader(PropertyInfo<?> info) {
            super(info.getName());
            property = info;
        }

        public String getProperty() {
            return property.getName();
        }

    }

    /**
     * Base header with either a fixed start column or, when start is -1, a start derived from its
     * parent; the end column is inclusive.
     */
    public static class Header {
        SubHeader parent;
        String name;
        private final int start;

        public Header(String name) {
            this(name, -1);
        }

        public Header(String name, int start) {
            this.name = name;
            this.start = start;
        }



        /**
         * A header without a parent counts as the last one.
         */
        public boolean isLast() {
            if(parent == null) return true;
            return parent.getHeaders().indexOf(this) == parent.getHeaders().size() - 1;  
        }

        public void setParent(SubHeader subHeader) {
            this.parent = subHeader;
        }

        public String getName() {
            return name;
        }

        /**
         * A parentless header with no fixed start is placed in column 0. In readValues the Values
         * top header is such a header, so the whole header tree there is anchored at column 0.
         */
        public int getStart() {
            if(start != -1)
                return start;
            if(parent == null)
                return 0;
            return parent.getPosition(this);
        }

        /**
         * Inclusive last column: start plus width minus 1, so a single-column header at 4 ends at
         * 4.
         */
        public int getEnd() {
            return getStart() + getWidth() - 1;
        }

        public int getWidth() {
            return 1;
        } 
    }

    /**
     * Must be set before read to take effect. It chooses between creating empty instances and only
     * logging definitions that have no values.
     */
    public void setCreateInstancesForAllDefinitions(boolean b) {
        this.createInstancesForAllDefinitions = b;
    }

}
