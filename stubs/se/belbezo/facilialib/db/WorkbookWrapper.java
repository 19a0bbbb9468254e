/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import se.belbezo.facilialib.domain.common.IUnit;
import se.belbezo.facilialib.domain.time.FormattedDateTime;
import se.belbezo.facilialib.gui.util.IProgressSupport;

/**
 * Reads and writes the cells of an Excel workbook (.xls or .xlsx) in plain Java types.
 * <p>
 * Text getters give null for missing and blank cells. Rich text is read back in a plain markup
 * where a subscript run is written after '_' and a superscript run after '^' (so "T_air", "m^3"),
 * the form that symbols and unit names use; it is written from simple HTML (b, i, u, sub, sup,
 * br). Dates are numbers of days in the cell, shown with a date format; a FormattedDateTime of s
 * seconds is the day 1970-01-01 plus s / 86400.
 */
public class WorkbookWrapper
{
  /** Excel's day number of 1970-01-01. */
  private static final double EPOCH_DAY = 25569.0;
  private static final double SECONDS_PER_DAY = 86400.0;
  /** Excel's longest cell text. */
  private static final int MAX_TEXT = 32767;
  private static final int BOLD = 1, ITALIC = 2, UNDERLINE = 4, SUB = 8, SUPER = 16;
  private static final Pattern KNOWN_TAG = Pattern.compile(
    "(?i)</?\\s*(html|body|nobr|p|span|div|font|b|strong|i|em|u|sub|sup|br)(\\s[^>]*)?/?>");

  private final Workbook workbook;
  private final DataFormatter formatter = new DataFormatter(Locale.ROOT);
  private final Map<Sheet, Drawing<?>> drawings = new HashMap<Sheet, Drawing<?>>();
  private final Map<Integer, Font> richFonts = new HashMap<Integer, Font>();
  private final Map<String, CellStyle> dateStyles = new HashMap<String, CellStyle>();

  public WorkbookWrapper(Workbook workbook)
  {
    this.workbook = workbook;
  }

  /** Opens the workbook in the file, either format; the file is read whole and closed again. */
  public static WorkbookWrapper read(File file) throws InvalidFormatException, IOException
  {
    InputStream in = new FileInputStream(file);
    try
    {
      return new WorkbookWrapper(WorkbookFactory.create(in));
    }
    finally
    {
      in.close();
    }
  }

  /** A new empty workbook in the format the file name asks for: .xls or else .xlsx. */
  public static WorkbookWrapper createFor(File file)
  {
    boolean legacy = file.getName().toLowerCase(Locale.ROOT).endsWith(".xls");
    return new WorkbookWrapper(legacy ? new HSSFWorkbook() : new XSSFWorkbook());
  }

  public Workbook getWorkbook()
  {
    return workbook;
  }

  public Sheet getSheetAt(int index)
  {
    return workbook.getSheetAt(index);
  }

  /** Adds a sheet; characters that Excel does not allow in sheet names are replaced. */
  public Sheet createSheet(String name)
  {
    return workbook.createSheet(WorkbookUtil.createSafeSheetName(name));
  }

  public CellStyle createCellStyle()
  {
    return workbook.createCellStyle();
  }

  public Font createFont()
  {
    return workbook.createFont();
  }

  /**
   * Sets the fill color of the style. An .xlsx workbook takes the RGB color; an .xls workbook uses
   * the palette index, whose palette color is set to the RGB color.
   */
  public void setBackgroundColor(CellStyle style, short index, int red, int green, int blue)
  {
    if (style instanceof XSSFCellStyle)
    {
      ((XSSFCellStyle) style).setFillForegroundColor(new XSSFColor(new byte[] {(byte) red, (byte) green,
        (byte) blue}, null));
    }
    else
    {
      if (workbook instanceof HSSFWorkbook)
        ((HSSFWorkbook) workbook).getCustomPalette().setColorAtIndex(index, (byte) red, (byte) green, (byte) blue);
      style.setFillForegroundColor(index);
    }
  }

  /** Writes the workbook to the file. */
  public void store(File file) throws IOException
  {
    OutputStream out = new FileOutputStream(file);
    try
    {
      workbook.write(out);
    }
    finally
    {
      out.close();
    }
  }

  // ---------------------------------------------------------------- reading

  /** True when the cell holds a value or a formula; blank text does not count. */
  public static boolean containsData(Cell cell)
  {
    if (cell == null)
      return false;
    switch (cell.getCellTypeEnum())
    {
    case BLANK:
      return false;
    case STRING:
      return !cell.getStringCellValue().trim().isEmpty();
    default:
      return true;
    }
  }

  /** True when any cell of the row holds data. */
  public static boolean containsData(Row row)
  {
    if (row == null)
      return false;
    for (Cell cell : row)
    {
      if (containsData(cell))
        return true;
    }
    return false;
  }

  public String getString(Row row, int column)
  {
    return getString(cell(row, column));
  }

  /**
   * The cell as trimmed text: numbers as Excel shows them without format ("5", "0.25"), date
   * cells in their format, booleans as "true" or "false". Null for missing, blank and error cells.
   */
  public String getString(Cell cell)
  {
    String s = text(cell);
    if (s == null)
      return null;
    s = s.trim();
    return s.isEmpty() ? null : s;
  }

  /**
   * Like getString, but text runs in subscript come back after '_' and runs in superscript after
   * '^'.
   */
  public String getRichString(Row row, int column)
  {
    Cell cell = cell(row, column);
    if (cell == null || cell.getCellTypeEnum() != CellType.STRING)
      return getString(cell);
    String s = markup(cell.getRichStringCellValue()).trim();
    return s.isEmpty() ? null : s;
  }

  /**
   * The cell's value as Double, Boolean, String or, for date cells, FormattedDateTime; null for
   * missing, blank and error cells.
   */
  public Object getValue(Row row, int column)
  {
    Cell cell = cell(row, column);
    switch (type(cell))
    {
    case NUMERIC:
      if (DateUtil.isCellDateFormatted(cell))
        return getDate(row, column);
      return Double.valueOf(cell.getNumericCellValue());
    case BOOLEAN:
      return Boolean.valueOf(cell.getBooleanCellValue());
    case STRING:
      return getString(cell);
    default:
      return null;
    }
  }

  public Double getDouble(Row row, int column)
  {
    return getDouble(cell(row, column));
  }

  /**
   * A number cell, or a text cell holding a number; null for missing and blank cells.
   *
   * @throws NumberFormatException for text that is no number
   */
  public Double getDouble(Cell cell)
  {
    switch (type(cell))
    {
    case NUMERIC:
      return Double.valueOf(cell.getNumericCellValue());
    case STRING:
      String s = getString(cell);
      if (s == null)
        return null;
      try
      {
        return Double.valueOf(s);
      }
      catch (NumberFormatException e)
      {
        throw new NumberFormatException("Not a number: " + s);
      }
    case BOOLEAN:
      return cell.getBooleanCellValue() ? 1.0 : 0.0;
    default:
      return null;
    }
  }

  /**
   * A whole number; a fraction is rounded. Null for missing and blank cells.
   *
   * @throws NumberFormatException for text that is no whole number
   */
  public Integer getInt(Cell cell)
  {
    if (type(cell) == CellType.STRING)
    {
      String s = getString(cell);
      if (s == null)
        return null;
      try
      {
        return Integer.valueOf(s);
      }
      catch (NumberFormatException e)
      {
        throw new NumberFormatException("Not a whole number: " + s);
      }
    }
    Double d = getDouble(cell);
    return d != null ? Integer.valueOf((int) Math.round(d)) : null;
  }

  public Boolean getBoolean(Row row, int column)
  {
    return getBoolean(cell(row, column));
  }

  /**
   * A boolean cell; a number is true when it is not 0; text is true for "true", "yes", "x" and
   * "1" and false for "false", "no" and "0", in any case. Null for missing, blank and other cells.
   */
  public Boolean getBoolean(Cell cell)
  {
    switch (type(cell))
    {
    case BOOLEAN:
      return Boolean.valueOf(cell.getBooleanCellValue());
    case NUMERIC:
      return Boolean.valueOf(cell.getNumericCellValue() != 0);
    case STRING:
      String s = getString(cell);
      if (s == null)
        return null;
      s = s.toLowerCase(Locale.ROOT);
      if (s.equals("true") || s.equals("yes") || s.equals("x") || s.equals("1"))
        return Boolean.TRUE;
      if (s.equals("false") || s.equals("no") || s.equals("0"))
        return Boolean.FALSE;
      return null;
    default:
      return null;
    }
  }

  /** True for a number cell shown with a date format. */
  public boolean isDate(Row row, int column)
  {
    Cell cell = cell(row, column);
    return type(cell) == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell);
  }

  /**
   * The number in the cell as a point in time, with the cell's date format turned into a
   * SimpleDateFormat pattern; null unless the cell holds a number.
   */
  public FormattedDateTime getDate(Row row, int column)
  {
    Cell cell = cell(row, column);
    if (type(cell) != CellType.NUMERIC)
      return null;
    long seconds = Math.round((cell.getNumericCellValue() - EPOCH_DAY) * SECONDS_PER_DAY);
    String format = cell.getCellStyle() != null ? cell.getCellStyle().getDataFormatString() : null;
    String pattern = DateUtil.isCellDateFormatted(cell) ? toJavaPattern(format) : null;
    return new FormattedDateTime(pattern, seconds);
  }

  /** The text of the cell's comment; null when there is none. */
  public String getComment(Row row, int column)
  {
    Cell cell = cell(row, column);
    if (cell == null || cell.getCellComment() == null || cell.getCellComment().getString() == null)
      return null;
    String s = cell.getCellComment().getString().getString();
    return s == null || s.trim().isEmpty() ? null : s;
  }

  // ---------------------------------------------------------------- writing

  public void createCell(Row row, int column, CellStyle style, Object value)
  {
    createCell(row, column, style, value, null);
  }

  /**
   * Sets the cell (making it if needed) to the value: text, rich text, a number, a boolean or a
   * FormattedDateTime (a date cell in the value's pattern); other values as their text, null as a
   * blank cell. A style is set when given; a comment when it is not empty.
   */
  public void createCell(Row row, int column, CellStyle style, Object value, String comment)
  {
    Cell cell = row.getCell(column);
    if (cell == null)
      cell = row.createCell(column);
    if (value == null)
    {
      cell.setCellType(CellType.BLANK);
    }
    else if (value instanceof FormattedDateTime)
    {
      FormattedDateTime time = (FormattedDateTime) value;
      cell.setCellValue(EPOCH_DAY + time.getSeconds() / SECONDS_PER_DAY);
      style = getDateStyle(style, toExcelFormat(time.getPattern()));
    }
    else if (value instanceof RichTextString)
    {
      cell.setCellValue((RichTextString) value);
    }
    else if (value instanceof Number)
    {
      cell.setCellValue(((Number) value).doubleValue());
    }
    else if (value instanceof Boolean)
    {
      cell.setCellValue(((Boolean) value).booleanValue());
    }
    else
    {
      String s = value.toString();
      cell.setCellValue(s.length() > MAX_TEXT ? s.substring(0, MAX_TEXT) : s);
    }
    if (style != null)
      cell.setCellStyle(style);
    if (comment != null && !comment.trim().isEmpty())
      setComment(cell, comment);
  }

  /**
   * Rich text from simple HTML: b/strong, i/em, u, sub and sup set the font of their text, br
   * breaks the line, and html, body, nobr, p, span, div and font are dropped. Text without any of
   * these tags is taken as it is.
   */
  public RichTextString getRichTextString(String html)
  {
    CreationHelper helper = workbook.getCreationHelper();
    if (html == null)
      return helper.createRichTextString("");
    if (!KNOWN_TAG.matcher(html).find())
      return helper.createRichTextString(html.length() > MAX_TEXT ? html.substring(0, MAX_TEXT) : html);
    StringBuilder text = new StringBuilder();
    List<int[]> runs = new ArrayList<int[]>();
    int flags = 0;
    int runStart = 0;
    int i = 0;
    while (i < html.length())
    {
      char c = html.charAt(i);
      if (c == '<')
      {
        int end = html.indexOf('>', i);
        if (end != -1 && KNOWN_TAG.matcher(html.substring(i, end + 1)).matches())
        {
          String tag = html.substring(i + 1, end).trim().toLowerCase(Locale.ROOT);
          boolean closing = tag.startsWith("/");
          String name = (closing ? tag.substring(1) : tag).trim().split("[\\s/]")[0];
          int flag = flagOf(name);
          if (flag != 0)
          {
            if (text.length() > runStart && flags != 0)
              runs.add(new int[] {runStart, text.length(), flags});
            runStart = text.length();
            flags = closing ? flags & ~flag : flags | flag;
          }
          else if (name.equals("br") && !closing)
          {
            text.append('\n');
          }
          i = end + 1;
          continue;
        }
      }
      else if (c == '&')
      {
        int end = html.indexOf(';', i);
        if (end != -1 && end - i <= 8)
        {
          String entity = entity(html.substring(i + 1, end));
          if (entity != null)
          {
            text.append(entity);
            i = end + 1;
            continue;
          }
        }
      }
      text.append(c);
      ++i;
    }
    if (text.length() > runStart && flags != 0)
      runs.add(new int[] {runStart, text.length(), flags});
    String s = text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text.toString();
    RichTextString rich = helper.createRichTextString(s);
    for (int[] run : runs)
    {
      if (run[0] < s.length())
        rich.applyFont(run[0], Math.min(run[1], s.length()), getRichFont(run[2]));
    }
    return rich;
  }

  /** The unit's name as rich text, with exponents as superscripts. */
  public RichTextString writeUnit(IUnit unit)
  {
    return getRichTextString(unit.toHTML(false));
  }

  public void autoSetWidths(IProgressSupport support)
  {
    autoSetWidths(255, support);
  }

  /**
   * Makes every used column of every sheet as wide as its longest text line (plus a margin), up
   * to maxChars characters. Cells merged over several columns are left out.
   */
  public void autoSetWidths(int maxChars, IProgressSupport support)
  {
    if (support == null)
      support = IProgressSupport.NULL_SUPPORT;
    int limit = Math.max(1, Math.min(maxChars, 255));
    int n = workbook.getNumberOfSheets();
    for (int s = 0; s < n; ++s)
    {
      Sheet sheet = workbook.getSheetAt(s);
      support.notifyProgress(s, n, "Adjusting columns of " + sheet.getSheetName());
      Map<Integer, Integer> widths = new HashMap<Integer, Integer>();
      for (Row row : sheet)
      {
        for (Cell cell : row)
        {
          if (isMergedOverColumns(sheet, cell))
            continue;
          String t = cell.getCellTypeEnum() == CellType.STRING ? cell.getStringCellValue() : text(cell);
          if (t == null)
            continue;
          int longest = 0;
          for (String line : t.split("\r\n|\r|\n"))
            longest = Math.max(longest, line.length());
          Integer old = widths.get(cell.getColumnIndex());
          if (old == null || old < longest)
            widths.put(cell.getColumnIndex(), longest);
        }
      }
      for (Map.Entry<Integer, Integer> e : widths.entrySet())
        sheet.setColumnWidth(e.getKey(), Math.min(limit, e.getValue() + 2) * 256);
    }
    support.notifyProgress(n, n, null);
  }

  // ---------------------------------------------------------------- helpers

  private static Cell cell(Row row, int column)
  {
    return row != null && column >= 0 ? row.getCell(column) : null;
  }

  /** The cell's type; for a formula the type of its last computed result; BLANK for no cell. */
  private static CellType type(Cell cell)
  {
    if (cell == null)
      return CellType.BLANK;
    CellType type = cell.getCellTypeEnum();
    return type == CellType.FORMULA ? cell.getCachedFormulaResultTypeEnum() : type;
  }

  private String text(Cell cell)
  {
    switch (type(cell))
    {
    case STRING:
      return cell.getStringCellValue();
    case NUMERIC:
      double d = cell.getNumericCellValue();
      if (DateUtil.isCellDateFormatted(cell))
        return formatter.formatRawCellContents(d, cell.getCellStyle().getDataFormat(),
          cell.getCellStyle().getDataFormatString());
      return NumberToTextConverter.toText(d);
    case BOOLEAN:
      return String.valueOf(cell.getBooleanCellValue());
    default:
      return null;
    }
  }

  /** The text with '_' before subscript runs and '^' before superscript runs. */
  private String markup(RichTextString rich)
  {
    String s = rich.getString();
    if (rich.numFormattingRuns() == 0)
      return s;
    StringBuilder b = new StringBuilder();
    short previous = Font.SS_NONE;
    for (int i = 0; i < s.length(); ++i)
    {
      short offset = typeOffsetAt(rich, i);
      if (offset != previous)
      {
        if (offset == Font.SS_SUB)
          b.append('_');
        else if (offset == Font.SS_SUPER)
          b.append('^');
        previous = offset;
      }
      b.append(s.charAt(i));
    }
    return b.toString();
  }

  private short typeOffsetAt(RichTextString rich, int index)
  {
    if (rich instanceof HSSFRichTextString)
    {
      short font = ((HSSFRichTextString) rich).getFontAtIndex(index);
      return font == HSSFRichTextString.NO_FONT ? Font.SS_NONE : workbook.getFontAt(font).getTypeOffset();
    }
    if (rich instanceof XSSFRichTextString)
    {
      XSSFFont font = ((XSSFRichTextString) rich).getFontAtIndex(index);
      return font != null ? font.getTypeOffset() : Font.SS_NONE;
    }
    return Font.SS_NONE;
  }

  private static int flagOf(String tag)
  {
    if (tag.equals("b") || tag.equals("strong"))
      return BOLD;
    if (tag.equals("i") || tag.equals("em"))
      return ITALIC;
    if (tag.equals("u"))
      return UNDERLINE;
    if (tag.equals("sub"))
      return SUB;
    if (tag.equals("sup"))
      return SUPER;
    return 0;
  }

  private static String entity(String name)
  {
    if (name.equals("amp"))
      return "&";
    if (name.equals("lt"))
      return "<";
    if (name.equals("gt"))
      return ">";
    if (name.equals("quot"))
      return "\"";
    if (name.equals("apos"))
      return "'";
    if (name.equals("nbsp"))
      return " ";
    if (name.startsWith("#"))
    {
      try
      {
        int code = name.startsWith("#x") || name.startsWith("#X") ? Integer.parseInt(name.substring(2), 16)
          : Integer.parseInt(name.substring(1));
        return new String(Character.toChars(code));
      }
      catch (IllegalArgumentException e)
      {
        return null;
      }
    }
    return null;
  }

  private Font getRichFont(int flags)
  {
    Font font = richFonts.get(flags);
    if (font == null)
    {
      font = workbook.createFont();
      font.setBold((flags & BOLD) != 0);
      font.setItalic((flags & ITALIC) != 0);
      if ((flags & UNDERLINE) != 0)
        font.setUnderline(Font.U_SINGLE);
      if ((flags & SUB) != 0)
        font.setTypeOffset(Font.SS_SUB);
      else if ((flags & SUPER) != 0)
        font.setTypeOffset(Font.SS_SUPER);
      richFonts.put(flags, font);
    }
    return font;
  }

  private CellStyle getDateStyle(CellStyle base, String format)
  {
    String key = (base != null ? base.getIndex() : -1) + "|" + format;
    CellStyle style = dateStyles.get(key);
    if (style == null)
    {
      style = workbook.createCellStyle();
      if (base != null)
        style.cloneStyleFrom(base);
      style.setDataFormat(workbook.createDataFormat().getFormat(format));
      dateStyles.put(key, style);
    }
    return style;
  }

  private void setComment(Cell cell, String text)
  {
    Sheet sheet = cell.getSheet();
    Drawing<?> drawing = drawings.get(sheet);
    if (drawing == null)
    {
      drawing = sheet.createDrawingPatriarch();
      drawings.put(sheet, drawing);
    }
    CreationHelper helper = workbook.getCreationHelper();
    ClientAnchor anchor = helper.createClientAnchor();
    anchor.setCol1(cell.getColumnIndex() + 1);
    anchor.setCol2(cell.getColumnIndex() + 4);
    anchor.setRow1(cell.getRowIndex());
    anchor.setRow2(cell.getRowIndex() + 4);
    if (cell.getCellComment() != null)
      cell.removeCellComment();
    Comment comment = drawing.createCellComment(anchor);
    comment.setString(helper.createRichTextString(text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text));
    cell.setCellComment(comment);
  }

  private static boolean isMergedOverColumns(Sheet sheet, Cell cell)
  {
    for (int i = 0; i < sheet.getNumMergedRegions(); ++i)
    {
      CellRangeAddress region = sheet.getMergedRegion(i);
      if (region.getFirstColumn() != region.getLastColumn()
        && region.isInRange(cell.getRowIndex(), cell.getColumnIndex()))
        return true;
    }
    return false;
  }

  /**
   * A SimpleDateFormat pattern as an Excel number format: "yyyy-MM-dd HH:mm:ss" gives
   * "yyyy-mm-dd hh:mm:ss". Letters Excel has no match for are left out; other letters are quoted.
   */
  private static String toExcelFormat(String pattern)
  {
    StringBuilder b = new StringBuilder();
    boolean hasAmPm = pattern.indexOf('a') != -1;
    int i = 0;
    while (i < pattern.length())
    {
      char c = pattern.charAt(i);
      int run = 1;
      while (i + run < pattern.length() && pattern.charAt(i + run) == c)
        ++run;
      if (c == '\'')
      {
        if (run >= 2)
        {
          b.append("\\'");
          i += 2;
          continue;
        }
        int end = pattern.indexOf('\'', i + 1);
        if (end == -1)
          end = pattern.length();
        String literal = pattern.substring(i + 1, end);
        if (!literal.isEmpty())
          b.append('"').append(literal.replace("\"", "")).append('"');
        i = end + 1;
        continue;
      }
      switch (c)
      {
      case 'y':
        b.append(run <= 2 ? "yy" : "yyyy");
        break;
      case 'M':
      case 'L':
        b.append(repeat('m', Math.min(run, 4)));
        break;
      case 'd':
        b.append(repeat('d', Math.min(run, 2)));
        break;
      case 'E':
        b.append(run >= 4 ? "dddd" : "ddd");
        break;
      case 'H':
      case 'k':
      case 'h':
      case 'K':
        b.append(repeat('h', Math.min(run, 2)));
        break;
      case 'm':
        b.append(repeat('m', Math.min(run, 2)));
        break;
      case 's':
        b.append(repeat('s', Math.min(run, 2)));
        break;
      case 'S':
        b.append(repeat('0', Math.min(run, 3)));
        break;
      case 'a':
        b.append("AM/PM");
        break;
      default:
        if (Character.isLetter(c))
          break; // no Excel counterpart (time zones, week numbers, eras)
        for (int k = 0; k < run; ++k)
        {
          if ("-/:., ".indexOf(c) != -1)
            b.append(c);
          else
            b.append('\\').append(c);
        }
      }
      i += run;
    }
    String format = b.toString().trim();
    if (hasAmPm && format.indexOf("AM/PM") == -1)
      format += " AM/PM";
    return format.isEmpty() ? "yyyy-mm-dd hh:mm:ss" : format;
  }

  /**
   * An Excel date format as a SimpleDateFormat pattern: "m" is minutes right after an hour or
   * before seconds, and the month otherwise. Colors, locales and further sections are dropped.
   */
  private static String toJavaPattern(String format)
  {
    if (format == null)
      return null;
    int section = format.indexOf(';');
    if (section != -1)
      format = format.substring(0, section);
    format = format.replaceAll("\\[[^\\]]*\\]", "");
    List<String> tokens = new ArrayList<String>();
    int i = 0;
    while (i < format.length())
    {
      char c = format.charAt(i);
      char lower = Character.toLowerCase(c);
      if (c == '"')
      {
        int end = format.indexOf('"', i + 1);
        if (end == -1)
          end = format.length();
        tokens.add("'" + format.substring(i + 1, end));
        i = end + 1;
      }
      else if (c == '\\' && i + 1 < format.length())
      {
        tokens.add("'" + format.charAt(i + 1));
        i += 2;
      }
      else if (format.regionMatches(true, i, "AM/PM", 0, 5))
      {
        tokens.add("a");
        i += 5;
      }
      else if (format.regionMatches(true, i, "A/P", 0, 3))
      {
        tokens.add("a");
        i += 3;
      }
      else if ("ydhms0".indexOf(lower) != -1)
      {
        int run = 1;
        while (i + run < format.length() && Character.toLowerCase(format.charAt(i + run)) == lower)
          ++run;
        tokens.add(repeat(lower, run));
        i += run;
      }
      else if (c == '_' || c == '*')
      {
        i += 2;
      }
      else if (c == '@')
      {
        ++i;
      }
      else
      {
        tokens.add("'" + c);
        ++i;
      }
    }
    boolean amPm = tokens.contains("a");
    StringBuilder b = new StringBuilder();
    String previous = "";
    for (int t = 0; t < tokens.size(); ++t)
    {
      String token = tokens.get(t);
      char kind = token.charAt(0);
      if (kind == '\'')
      {
        String literal = token.substring(1);
        if (literal.matches("[-/:., ]*"))
          b.append(literal);
        else
          b.append('\'').append(literal.replace("'", "''")).append('\'');
        continue;
      }
      switch (kind)
      {
      case 'y':
        b.append(token.length() <= 2 ? "yy" : "yyyy");
        break;
      case 'd':
        b.append(token.length() <= 2 ? token : token.length() == 3 ? "EEE" : "EEEE");
        break;
      case 'h':
        b.append(repeat(amPm ? 'h' : 'H', Math.min(token.length(), 2)));
        break;
      case 's':
        b.append(repeat('s', Math.min(token.length(), 2)));
        break;
      case '0':
        b.append(repeat('S', Math.min(token.length(), 3)));
        break;
      case 'a':
        b.append('a');
        break;
      case 'm':
        boolean minutes = previous.startsWith("h") || nextDateToken(tokens, t).startsWith("s");
        b.append(repeat(minutes ? 'm' : 'M', Math.min(token.length(), minutes ? 2 : 4)));
        break;
      default:
        break;
      }
      previous = token;
    }
    String pattern = b.toString().trim();
    return pattern.isEmpty() ? null : pattern;
  }

  private static String nextDateToken(List<String> tokens, int index)
  {
    for (int t = index + 1; t < tokens.size(); ++t)
    {
      if (tokens.get(t).charAt(0) != '\'')
        return tokens.get(t);
    }
    return "";
  }

  private static String repeat(char c, int n)
  {
    StringBuilder b = new StringBuilder(n);
    for (int k = 0; k < n; ++k)
      b.append(c);
    return b.toString();
  }
}
