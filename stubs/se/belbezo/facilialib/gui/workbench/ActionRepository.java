/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.workbench;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;

import se.belbezo.facilialib.resources.Resources;

/**
 * The application's shared actions by key, and the decoration (name, tool tip, icon) of actions
 * from their keys.
 */
public class ActionRepository
{
  private static final String ICON_FOLDER = "se/belbezo/facilialib/resources/images/actions/";
  private static final Pattern WORD = Pattern.compile("[A-Z]+(?![a-z])|[A-Z]?[a-z]+|[0-9]+");
  private static final Map<String, Action> actions = new HashMap<String, Action>();

  public static synchronized void registerAction(String key, Action action)
  {
    actions.put(key, action);
  }

  /** @return the action registered under the key, or null */
  public static synchronized Action get(String key)
  {
    return actions.get(key);
  }

  /**
   * Names the action in plain English from its key ("ShowPreferencesDialogAction" gives "Show
   * preferences dialog"), uses the name as tool tip, and gives it the icon
   * images/actions/KEY16.png of the library's resources when there is one.
   */
  public static void decorate(Action action, String key)
  {
    String name = toText(key);
    action.putValue(Action.NAME, name);
    action.putValue(Action.SHORT_DESCRIPTION, name);
    action.putValue(Action.ACTION_COMMAND_KEY, key);
    action.putValue(Action.SMALL_ICON, Resources.getImageIcon(ICON_FOLDER + key + "16.png"));
  }

  private static String toText(String key)
  {
    String base = key.endsWith("Action") && key.length() > 6 ? key.substring(0, key.length() - 6) : key;
    StringBuilder text = new StringBuilder();
    Matcher m = WORD.matcher(base);
    while (m.find())
    {
      String word = m.group();
      // The first word keeps its capital; an abbreviation such as "SVN" keeps its capitals.
      boolean keep = text.length() == 0 || (word.length() > 1 && word.equals(word.toUpperCase()));
      text.append(text.length() == 0 ? "" : " ").append(keep ? word : word.toLowerCase());
    }
    return text.length() > 0 ? text.toString() : key;
  }
}
