/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component;

/**
 * Common texts of labels, buttons and columns, in plain English.
 */
public final class Labels
{
  public static final String ACCEPT = "Accept";
  public static final String APPLY = "Apply";
  public static final String ATTACHMENTS = "Attachments";
  public static final String AUTHENTICATION = "Authentication";
  public static final String AUTHOR = "Author";
  public static final String AUTHORS = "Authors";
  public static final String CANCEL = "Cancel";
  public static final String CATEGORY = "Category";
  public static final String COLUMN = "Column";
  public static final String COMMENT = "Comment";
  public static final String COMMENTS = "Comments";
  public static final String CONNECTING = "Connecting";
  public static final String CONTINUE = "Continue";
  public static final String CREATE = "Create";
  public static final String CYCLIC = "Cyclic";
  public static final String DATA = "Data";
  public static final String DATABASE = "Database";
  public static final String DATE = "Date";
  public static final String DEFAULT = "Default";
  public static final String DEFINITION = "Definition";
  public static final String DEFINITIONS = "Definitions";
  public static final String DELETE = "Delete";
  public static final String DEPENDENCIES = "Dependencies";
  public static final String DESCRIPTION = "Description";
  public static final String DISTRIBUTION = "Distribution";
  public static final String EDIT = "Edit";
  public static final String EMAIL = "E-mail";
  public static final String ERROR = "Error";
  public static final String EVENT = "Event";
  public static final String EXCEL = "Excel";
  public static final String EXCEL_SHEET = "Excel sheet";
  public static final String EXPORT = "Export";
  public static final String FILE = "File";
  public static final String FULL_NAME = "Full name";
  public static final String GUID = "GUID";
  public static final String HISTORY = "History";
  public static final String IMPORT = "Import";
  public static final String INCLUDE = "Include";
  public static final String INDEX = "Index";
  public static final String INDEX_LIST_1 = "Index list 1";
  public static final String INDEX_LIST_2 = "Index list 2";
  public static final String INDICES = "Indices";
  public static final String INTERPOLATION = "Interpolation";
  public static final String LIST_TYPE = "List";
  public static final String LOG = "Log";
  public static final String LOGIN = "Login";
  public static final String MAP_TYPE = "Map";
  public static final String MESSAGE = "Message";
  public static final String NAME = "Name";
  public static final String NEW = "New";
  public static final String NUMBER = "Number";
  public static final String OPEN = "Open";
  public static final String ORGANISATION = "Organisation";
  public static final String PARENT = "Parent";
  public static final String PASSWORD = "Password";
  public static final String PDF = "PDF";
  public static final String PORT = "Port";
  public static final String PREVIEW = "Preview";
  public static final String PROBABILITY_DENSITY_FUNCTION = "Probability density function";
  public static final String PROJECTS = "Projects";
  public static final String PROPERTIES = "Properties";
  public static final String QUALITY_CONTROL = "Quality control";
  public static final String REFERENCE = "Reference";
  public static final String REFERENCES = "References";
  public static final String REFRESH = "Refresh";
  public static final String ROLES = "Roles";
  public static final String ROWS = "Rows";
  public static final String SETUP = "Setup";
  public static final String SET_TYPE = "Set";
  public static final String SUBMIT = "Submit";
  public static final String SUBVERSION = "Subversion";
  public static final String SYMBOL = "Symbol";
  public static final String TAGS = "Tags";
  public static final String TEXT = "Text";
  public static final String TIME = "Time";
  public static final String TIME_SERIES = "Time series";
  public static final String TITLE = "Title";
  public static final String TYPE = "Type";
  public static final String UNIT = "Unit";
  public static final String URL = "URL";
  public static final String USABILITY = "Usability";
  public static final String USER = "User";
  public static final String USERS = "Users";
  public static final String USER_NAME = "User name";
  public static final String VALUE = "Value";
  public static final String VALUES = "Values";

  private Labels()
  {
  }

  /**
   * The label followed by "...", as on a button or menu item that opens a dialog or starts a
   * longer task.
   */
  public static String dottify(String label)
  {
    return label + "...";
  }
}
