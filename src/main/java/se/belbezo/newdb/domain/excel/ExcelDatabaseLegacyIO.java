/*
 * Imports a legacy "Parameters" worksheet into an ExcelDatabaseModel. readWorkbook stores the
 * workbook, a WorkbookWrapper, the model and the progress callback in fields, then calls
 * importParameters. importParameters splits the columns into a property group and a dependency
 * group using two header rows. It then makes two passes over the data rows: the first builds
 * definitions, units, categories, index lists and indices, and the second builds instances and
 * entries with their values. When rounding is requested, roundAsFormatString rounds each value to
 * the cell's number format and collects format errors in the fields that the two getters expose.
 * importParameters reads the fields that readWorkbook sets, so calling it first fails.
 */
package se.belbezo.newdb.domain.excel;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.BuiltinFormats;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import se.belbezo.facilialib.db.ColumnMapper;
import se.belbezo.facilialib.db.WorkbookWrapper;
import se.belbezo.facilialib.domain.common.DefaultSymbol;
import se.belbezo.facilialib.domain.common.IDataObject;
import se.belbezo.facilialib.domain.common.ISymbol;
import se.belbezo.facilialib.gui.util.IProgressSupport;
import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.math.common.DistributionParser;
import se.belbezo.math.stat.samp.IDistribution;
import se.belbezo.newdb.domain.DatabaseCategory;
import se.belbezo.newdb.domain.DatabaseCollection;
import se.belbezo.newdb.domain.DatabaseCollectionType;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseDistribution;
import se.belbezo.newdb.domain.DatabaseEntry;
import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseInterpolationType;
import se.belbezo.newdb.domain.DatabasePropertyType;
import se.belbezo.newdb.domain.DatabasePropertyValue;
import se.belbezo.newdb.domain.DatabaseReference;
import se.belbezo.newdb.domain.DatabaseUnit;
import se.belbezo.newdb.domain.DatabaseValueType;
import se.belbezo.newdb.util.DatabaseUtil;

public class ExcelDatabaseLegacyIO {

	private static final String GUID = "GUID";

	private static final String COMMENT = "Comment";

	private static final String REFERENCE = "Reference";

	private static final String DISTRIBUTION = "Distribution";

	private static final String MAX = "Max";

	private static final String MIN = "Min";

	private static final String UNIT = "Unit";

	private static final String VALUE = "Value";

	private static final String CALLNAME = "Callname";

	private static final String NAME = "Name";

	/**
	 * Returns true only when a "Parameters" sheet exists and its first row has a "Parameter" or
	 * "Properties" header. A missing sheet or first row gives false.
	 */
	public static final boolean isBelbezoLib2(Workbook workbook) {
		Sheet sheet = workbook.getSheet("Parameters");
		if (sheet != null) {
			Row row = sheet.getRow(0);
			if (row != null) {
				ColumnMapper mapper = new ColumnMapper(row);
				if (mapper.contains("Parameter")
						|| mapper.contains("Properties")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Column names that the importer reads itself. They are subtracted from the sub-header names
	 * so that only extra columns remain.
	 */
	private static final List<String> FIXED_PROPERTIES = Arrays.asList(new String[] {
			NAME, CALLNAME, VALUE, UNIT, MIN, MAX, DISTRIBUTION, REFERENCE,
			COMMENT, GUID });
	private static final String COLUMN_PARAMETERS = "Parameter";

	private static final String COLUMN_PROPERTIES = "Properties";

	private static final String COLUMN_DEPENDENCIES = "Dependencies";

	private static final String DEPENDENCY_TIME = "Time";

	private ExcelDatabaseModel databaseModel;

	private Workbook wb;

	/**
	 * Counts recorded format errors. Once it passes 10, no more messages are appended.
	 */
	private int excelFormatsErrorCounter = 0;

	/**
	 * Becomes false after the first DecimalFormat failure in roundAsFormatString and is never
	 * reset.
	 */
	private boolean allExcelFormatsOK = true;

	/**
	 * Holds one line per failing cell, using 1-based row and column numbers, followed by a trailer
	 * once the cap is reached.
	 */
	private String excelFormatsErrorMessage = "";

	private IProgressSupport support = IProgressSupport.NULL_SUPPORT;

	private WorkbookWrapper util;

	public String getExcelFormatsErrorMessage() {
		return excelFormatsErrorMessage;
	}

	public boolean isAllExcelFormatsOK() {
		return allExcelFormatsOK;
	}

	/**
	 * useDataRoundedByExcel chooses between roundAsFormatString, which gives the displayed
	 * precision, and the raw util.getDouble value for the Value, Min and Max columns.
	 */
	public void importParameters(boolean useDataRoundedByExcel, Sheet sheet) throws ExcelException {
		int totalNumberOfRows = sheet.getLastRowNum();
		int progressCounter = 0;
		// The parser's classic mode is switched on for the whole import, and the finally block
		// restores the previous setting even when the import throws.
		boolean wasClassic = DistributionParser.getInstance().isClassic();
		DistributionParser.getInstance().setClassic(true);
		try {
			Iterator<?> rows = sheet.rowIterator();
			// Row 0 is the group header and row 1 the sub-header. On an empty sheet, next()
			// throws, and the catch turns that into an ExcelException.
			Row topHeader = (Row) rows.next();
			ColumnMapper headerColumnMapper = new ColumnMapper(topHeader);
			// The "Parameter" header is preferred, and "Properties" is used only when "Parameter"
			// is absent.
			Integer firstPropertyColumn = headerColumnMapper.getColumn(COLUMN_PARAMETERS);
			if (firstPropertyColumn == null) {
				firstPropertyColumn = headerColumnMapper.getColumn(COLUMN_PROPERTIES);
			}
			Integer firstDependencyColumn = headerColumnMapper.getColumn(COLUMN_DEPENDENCIES);

			Row subHeader = (Row) rows.next();
			int lastPropertyColumn;
			int lastDependencyColumn;
			// Both the "Parameter"/"Properties" header and the "Dependencies" header must exist,
			// otherwise unboxing null throws here and the import fails in the catch below. The
			// group further right runs to the end of the sub-header, and the left group ends one
			// column before the right one starts. For example, Parameter at 0 and Dependencies at
			// 8 give properties 0..7 and dependencies 8..getLastCellNum().
			if (firstPropertyColumn < firstDependencyColumn) {
				lastPropertyColumn = firstDependencyColumn - 1;
				lastDependencyColumn = subHeader.getLastCellNum();
			} else {
				lastPropertyColumn = subHeader.getLastCellNum();
				lastDependencyColumn = firstPropertyColumn - 1;
			}
			ColumnMapper properties = new ColumnMapper(subHeader,
					firstPropertyColumn, lastPropertyColumn);
			Set<String> propertyNames = new HashSet<String>(properties.getColumnNames());
			propertyNames.removeAll(FIXED_PROPERTIES);

			ColumnMapper dependencies = new ColumnMapper(subHeader,
					firstDependencyColumn, lastDependencyColumn);
			// Registers an empty index list of type NONE for every dependency column other than
			// Time that the model lacks. This guarantees that getIndexList below never returns
			// null for these names.
			for (String name : dependencies.getColumnNames()) {
				if (!name.equals("Time")) {
					DatabaseIndexList list = databaseModel.getIndexList(name);
					if (list == null) {
						databaseModel.addIndexList(name, DatabaseIndexList.IndexListType.NONE, null, "",
								new ArrayList<>());
					}
				}
			}
			// First pass: create definitions, index lists and indices
			while (rows.hasNext()) {
				Row currRow = (Row) rows.next();
				// Both passes stop at the first row without data, so any rows after a gap are
				// ignored.
				if (!WorkbookWrapper.containsData(currRow)) {
					break;
				}
				String name = null;
				// Without a Name column, no definitions are created and the first pass ends
				// immediately.
				if (properties.getColumn(NAME) == null) {
					break;
				}
				name = util.getString(currRow, properties.getColumn(NAME));
				DatabaseDefinition definition = databaseModel.getDefinition(name);
				// A definition is built only from the first row that carries a given name. Its
				// unit, description, full name, symbol and category come from that row and are not
				// updated by later rows.
				if (definition == null) {
					String unitName = null;
					if (properties.getColumn(UNIT) != null) {
						unitName = util.getString(currRow, properties.getColumn(UNIT));
					}
					// When there is no Unit column, or the cell reads as null, the definition gets
					// the unit "unitless", which is created on demand like any other unit.
					if (unitName == null) {
						unitName = "unitless";
					}
					DatabaseUnit unit = databaseModel.getUnit(unitName);
					if (unit == null) {
						unit = databaseModel.createUnit(unitName);
					}
					Map<String, Object> definitionProps = new HashMap<String, Object>();
					if (properties.contains("Description")) {
						String description = util.getString(currRow, properties.getColumn("Description"));
						if (!StringUtil.isEmpty(description)) {
							definitionProps.put(DatabaseDefinition.DESCRIPTION.getKey(), description);
						}
					}
					if (properties.contains("Full name")) {
						String fullName = util.getString(currRow, properties.getColumn("Full name"));
						if (!StringUtil.isEmpty(fullName)) {
							definitionProps.put(DatabaseDefinition.FULL_NAME.getKey(), fullName);
						}
					}
					if (properties.contains("Symbol")) {
						String text = util.getString(currRow, properties.getColumn("Symbol"));
						if (!StringUtil.isEmpty(text)) {
							ISymbol symbol = DefaultSymbol.createSymbol(text);
							definitionProps.put(DatabaseDefinition.SYMBOL.getKey(), symbol);
						}
					}
					if (properties.contains("Category")) {
						String text = util.getString(currRow, properties.getColumn("Category"));
						if (!StringUtil.isEmpty(text)) {
							DatabaseCategory category = databaseModel.getCategory(text);
							if (category == null) {
								category = databaseModel.createCategory(text, "");
							}
							definitionProps.put(DatabaseDefinition.CATEGORY.getKey(), category);
						}
					}

					definition = databaseModel.createDefinition(name, unit,
							new ArrayList<DatabaseIndexList>(), definitionProps);

				}
				// For each non-empty dependency cell, this ensures the index exists ("Default"
				// adds none) and attaches the list to the definition once. The attachment order
				// becomes the dimension order used when building the indices array.
				for (String depName : dependencies.getColumnNames()) {
					if (!depName.equals("Time")) {
						String depValue = util.getString(currRow, dependencies.getColumn(depName));
						if (depValue != null) {
							DatabaseIndexList list = databaseModel.getIndexList(depName);
							if (!"Default".equals(depValue)) {
								DatabaseIndex index = list.getIndexByName(depValue);
								if (index == null) {
									index = databaseModel.addIndex(list, depValue);
								}
							}
							if (definition.getIndexListByName(depName) == null) {
								definition.addIndexList(list);
							}
						}
					}
				}
			}

			// Second pass: create instances and entries with their values
			rows = sheet.rowIterator();
			rows.next();
			rows.next();

			Map<String, DatabaseInstance> callNameToInstance = new HashMap<String, DatabaseInstance>();

			wb.getCreationHelper().createFormulaEvaluator();

			while (rows.hasNext()) {
				Row currRow = (Row) rows.next();
				if (!WorkbookWrapper.containsData(currRow)) {
					break;
				}
				String name = null;
				String callName = null;
				Double detVal = null;
				Double min = null;
				Double max = null;
				String distribution = null;
				String comment = null;
				String reference = null;
				if (properties.getColumn(NAME) != null) {
					name = util.getString(currRow, properties.getColumn(NAME));
				}
				if (properties.getColumn(CALLNAME) != null) {
					callName = util.getString(currRow, properties.getColumn(CALLNAME));
				} else {
					// Without a Callname column, the name serves as the call name, giving one
					// instance per name.
					callName = name;
				}
				DatabaseDefinition definition = databaseModel.getDefinition(name);
				// Instances are keyed by call name, so every row that shares a call name adds or
				// updates entries on the same instance.
				DatabaseInstance instance = callNameToInstance.get(callName);
				if (instance == null) {
					DatabasePropertyType idType = databaseModel.getPropertyType(
							IDataObject.ID.getName());
					if (idType == null) {
						idType = databaseModel.createPropertyType(
								IDataObject.ID.getName(),
								IDataObject.ID.getParameterType(),
								IDataObject.ID.getDescription());
					}
					DatabasePropertyType typeType = databaseModel.getPropertyType(
							DatabaseUtil.TYPE.getName());
					if (typeType == null) {
						typeType = databaseModel.createPropertyType(
								DatabaseUtil.TYPE.getName(),
								DatabaseUtil.TYPE.getParameterType(),
								DatabaseUtil.TYPE.getDescription());
					}
					// When the sheet has a Time column, every new instance gets the type "Lookup
					// Table"; otherwise it gets "Parameter".
					String typeString = dependencies.contains(DEPENDENCY_TIME) ? "Lookup Table"
							: "Parameter";
					DatabasePropertyValue idValue = databaseModel.createPropertyValue(
							idType, callName);
					DatabasePropertyValue typeValue = databaseModel.createPropertyValue(
							typeType, typeString);

					instance = databaseModel.createInstance(definition, null, null, null);
					databaseModel.setPropertyValues(instance, Arrays.asList(new DatabasePropertyValue[] {
							idValue, typeValue }));
					callNameToInstance.put(callName, instance);
					databaseModel.addInstance(sheet.getSheetName(), instance);
				}
				// Holds one slot per index list of the definition, in attachment order. A slot
				// stays null when the row's cell for that list is empty.
				DatabaseIndex[] indices = new DatabaseIndex[definition.getDimension()];
				for (int i = 0; i < indices.length; i++) {
					DatabaseIndexList list = definition.getIndexList(i);
					String depValue = util.getString(currRow, dependencies.getColumn(list.getName()));
					if (depValue != null) {
						indices[i] = list.getIndexByName(depValue);
					}
				}
				if (useDataRoundedByExcel) {
					Integer col = properties.getColumn(VALUE);
					if (col != null) {
						Cell c = currRow.getCell(properties.getColumn(VALUE));
						detVal = roundAsFormatString(c);
					}

					col = properties.getColumn(MIN);
					if (col != null) {
						Cell c = currRow.getCell(properties.getColumn(MIN));
						min = roundAsFormatString(c);
					}

					col = properties.getColumn(MAX);
					if (col != null) {
						Cell c = currRow.getCell(properties.getColumn(MAX));

						Double maxValue = roundAsFormatString(c);

						// A Max column with an unreadable or empty cell becomes NaN here, whereas
						// Value and Min stay null and are not written. An empty Max cell therefore
						// still sets TYPE_MAX_VALUE to NaN.
						max = maxValue != null ? maxValue : Double.NaN;
					}
				} else {
					Integer col = properties.getColumn(VALUE);
					if (col != null) {
						Cell c = currRow.getCell(properties.getColumn(VALUE));
						detVal = util.getDouble(c);
					}

					col = properties.getColumn(MIN);
					if (col != null) {
						Cell c = currRow.getCell(properties.getColumn(MIN));
						min = util.getDouble(c);
					}

					col = properties.getColumn(MAX);
					if (col != null) {
						Cell c = currRow.getCell(properties.getColumn(MAX));
						max = util.getDouble(c);
					}
				}
				if (properties.getColumn(DISTRIBUTION) != null) {
					distribution = util.getString(currRow, properties.getColumn(DISTRIBUTION));
				}
				if (properties.getColumn(REFERENCE) != null) {
					reference = util.getString(currRow, properties.getColumn(REFERENCE));
				}
				if (properties.getColumn(COMMENT) != null) {
					comment = util.getString(currRow, properties.getColumn(COMMENT));
				}
				Double timePoint = null;
				if (dependencies.contains(DEPENDENCY_TIME)) {
					timePoint = util.getDouble(currRow, dependencies.getColumn(DEPENDENCY_TIME));
				}

				DatabaseEntry entry = databaseModel.getEntry(instance, indices);
				if (entry == null) {
					entry = databaseModel.createEntryFor(instance, indices);
				}
				// Without a time point, this writes scalar value, min and max. With a time point,
				// the row appends one (time, value) pair to the entry's collection and ignores min
				// and max. For example, three rows with the same call name and indices and Time 0,
				// 1 and 2 give a single entry whose collection has x = [0, 1, 2].
				if (timePoint == null) {
					if (detVal != null) {
						entry.setValue(DatabaseValueType.TYPE_VALUE, detVal);
					}
					if (min != null) {
						entry.setValue(DatabaseValueType.TYPE_MIN_VALUE, min);
					}
					if (max != null) {
						entry.setValue(DatabaseValueType.TYPE_MAX_VALUE, max);
					}
				} else {
					DatabaseCollection collection = (DatabaseCollection) entry.getObject(DatabaseValueType.TYPE_COLLECTION);
					if (collection == null) {
						// Interpolation and Cyclic are read only from the row that creates the
						// collection. Cyclic defaults to false when the column is missing or the
						// cell reads as null.
						DatabaseInterpolationType interpolationType = null;
						if (properties.contains("Interpolation")) {
							String interpolation = util.getString(currRow, properties.getColumn("Interpolation"));
							if (interpolation != null) {
								interpolationType = DatabaseInterpolationType.getByName(interpolation);
							}
						}

						Boolean cyclic = Boolean.valueOf(false);
						if (properties.contains("Cyclic")) {
							cyclic = util.getBoolean(currRow, properties.getColumn("Cyclic"));
						}
						collection = new DatabaseCollection(-1, new ArrayList<>(), new ArrayList<>(),
								DatabaseCollectionType.MAP, interpolationType,
								cyclic != null ? cyclic.booleanValue()
										: false, null);
						entry.setValue(DatabaseValueType.TYPE_COLLECTION, collection);
					}
					collection.getXValues().add(timePoint);
					collection.getYValues().add(detVal);
				}

				// The reference text is used as both arguments to createReference. Each row with a
				// reference then sets that single reference on its entry.
				if (reference != null) {
					DatabaseReference ref = databaseModel.getReference(reference);
					if (ref == null) {
						ref = databaseModel.createReference(reference, reference);
					}
					databaseModel.setReferences(entry, Arrays.asList(new DatabaseReference[] {
							ref }));
				}
				if (comment != null) {
					databaseModel.addComment(entry, comment);
				}
				if (distribution != null) {
					// A distribution string that the parser returns null for leaves the entry
					// without a distribution.
					IDistribution d = DistributionParser.getInstance().parse(distribution);
					if (d != null) {
						DatabaseDistribution dbDist = databaseModel.getDistribution(d);
						entry.setDistribution(dbDist);
					}
				}

				// The total is getLastRowNum, a zero-based index that counts the header rows too,
				// so the counter stays below it.
				support.notifyProgress(progressCounter++, totalNumberOfRows, definition.getName());
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new ExcelException(e.getMessage());
		} finally {
			DistributionParser.getInstance().setClassic(wasClassic);
		}
	}

	/**
	 * Reads the cell as a number and takes its data format string, falling back to the built-in
	 * format for the format index. It removes '+', formats the value with DecimalFormat and parses
	 * the result back. For example, 3.14159 under "0.00" becomes "3.14" and then 3.14. Returns
	 * null for a null cell, an unreadable number or a missing style.
	 */
	private Double roundAsFormatString(Cell c) throws Exception {
		if (c == null) {
			return null;
		}
		wb.getCreationHelper().createFormulaEvaluator();

		Double value = null;
		try {
			value = util.getDouble(c);
		} catch (Exception e) {
			System.err.println("NAN");
		}
		if (value == null) {
			return null;
		}
		CellStyle cellstyle = c.getCellStyle();
		if (cellstyle == null) {
			return null;
		}
		String format = cellstyle.getDataFormatString();

		short fi = cellstyle.getDataFormat();

		if (format == null) {
			format = BuiltinFormats.getBuiltinFormat(fi);
		}
		if (format != null) {
			format = format.replace("+", "");
		}
		// A "General" or null format leaves the value unrounded.
		if (isValidFormat(format)) {
			try {
				NumberFormat formatter = new DecimalFormat(format);
				String s = formatter.format(value);
				System.out.println(fi + " " + format + " " + formatter.parse(s));
				value = formatter.parse(s).doubleValue();
			} catch (Exception e) {
				// The first 10 failures are recorded. The next failure appends the trailer and
				// pushes the counter to 11, so neither branch runs again. The unrounded value is
				// still returned.
				if (excelFormatsErrorCounter < 10) {
					allExcelFormatsOK = false;
					excelFormatsErrorMessage += "Illegal Cell Format on row " +
							(c.getRowIndex() + 1) + " column " +
							(c.getColumnIndex() + 1) + "\n";
					excelFormatsErrorCounter += 1;
				}
				if (excelFormatsErrorCounter == 10) {
					excelFormatsErrorMessage += "And more errors ...";
					excelFormatsErrorCounter += 1;
				}
				e.printStackTrace();
			}
		}
		return value;
	}

	@Deprecated
	private Double roundAsFormatStringOld(Double value, String format) {
		if (format != null) {
			format = format.replace("+", "");
		}
		if (isValidFormat(format)) {
			try {
				NumberFormat formatter = new DecimalFormat(format);
				String s = formatter.format(value);
				value = Double.valueOf(Double.parseDouble(s));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * Rejects null and any format starting with "General"; every other string is handed to
	 * DecimalFormat.
	 */
	private boolean isValidFormat(String format) {
		if (format == null) {
			return false;
		}

		if (format.startsWith("General")) {
			return false;
		}

		return true;
	}

	/**
	 * The fields must be set before importParameters runs. Without a "Parameters" sheet, getSheet
	 * returns null and getSheetName throws outside the ExcelException wrapping. This path always
	 * imports raw, unrounded values.
	 */
	public void readWorkbook(Workbook workbook, ExcelDatabaseModel database,
			IProgressSupport support) throws ExcelException {
		this.wb = workbook;
		this.util = new WorkbookWrapper(workbook);
		this.databaseModel = database;
		this.support = support;

		Sheet sheet = wb.getSheet("Parameters");
		database.addSheet(sheet.getSheetName());
		importParameters(false, sheet);
	}

}
