/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.resources;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * The application's resources: preferences kept from one start of the program to the next (in
 * the user's preferences, under a node named from the package and application prefixes), the
 * defaults bundle they fall back to, images from the class path, the application folder and a
 * log.
 */
public final class Resources
{
  private static final Pattern SIZE = Pattern.compile("(\\d+)\\.\\w+$");

  private static String applicationName = "facilialib";
  private static String applicationPrefix;
  private static String packagePrefix;
  private static String defaultBundlePath = "se.belbezo.facilialib.resources.DefaultsBundle";
  private static ResourceBundle defaultBundle;
  private static Preferences preferences;
  private static final Map<String, BufferedImage> images = new HashMap<String, BufferedImage>();

  private Resources()
  {
  }

  public static synchronized void setApplicationName(String name)
  {
    applicationName = name;
    preferences = null;
  }

  /**
   * The prefix names the preferences node and the application folder.
   */
  public static synchronized void setApplicationPrefix(String prefix)
  {
    applicationPrefix = prefix;
    preferences = null;
  }

  /**
   * The package of the library; its preferences are kept under a node of this name.
   */
  public static synchronized void setPackagePrefix(String prefix)
  {
    packagePrefix = prefix;
    preferences = null;
  }

  /**
   * @param path base name of the resource bundle with the default preferences, e.g.
   *          "se.belbezo.facilialib.resources.DefaultsBundle"
   */
  public static synchronized void setDefaultBundlePath(String path)
  {
    defaultBundlePath = path;
    defaultBundle = null;
  }

  private static String getPrefix()
  {
    if (applicationPrefix != null && applicationPrefix.length() > 0)
    {
      return applicationPrefix;
    }
    return applicationName.toLowerCase().replaceAll("[^a-z0-9]+", "_");
  }

  private static synchronized Preferences getPreferences()
  {
    if (preferences == null)
    {
      String path = getPrefix();
      if (packagePrefix != null && packagePrefix.length() > 0)
      {
        path = packagePrefix.replace('.', '/') + "/" + path;
      }
      preferences = Preferences.userRoot().node(path);
    }
    return preferences;
  }

  private static synchronized ResourceBundle getDefaultBundle()
  {
    if (defaultBundle == null && defaultBundlePath != null)
    {
      try
      {
        defaultBundle = ResourceBundle.getBundle(defaultBundlePath);
      }
      catch (MissingResourceException e)
      {
        log("No defaults bundle " + defaultBundlePath, e);
      }
    }
    return defaultBundle;
  }

  /**
   * @return the value in the defaults bundle, or null when it has none
   */
  public static String getDefaultString(String key)
  {
    ResourceBundle bundle = getDefaultBundle();
    if (bundle != null && bundle.containsKey(key))
    {
      return bundle.getString(key);
    }
    return null;
  }

  /**
   * @return the stored value, else the default from the defaults bundle, else null
   */
  public static String getStringPreference(String key)
  {
    String value = getPreferences().get(key, null);
    return value != null ? value : getDefaultString(key);
  }

  /**
   * @return the stored value, else the default from the defaults bundle, else {@code def}
   */
  public static String getStringPreference(String key, String def)
  {
    String value = getStringPreference(key);
    return value != null ? value : def;
  }

  /**
   * Stores the value; null removes the stored value so that the default applies again.
   */
  public static void putStringPreference(String key, String value)
  {
    Preferences prefs = getPreferences();
    if (value == null)
    {
      prefs.remove(key);
    }
    else
    {
      prefs.put(key, value);
    }
    flush(prefs);
  }

  /**
   * @return the stored value, else the default from the defaults bundle, else null
   */
  public static Boolean getBooleanPreference(String key)
  {
    String value = getStringPreference(key);
    return value != null ? Boolean.valueOf(value.trim()) : null;
  }

  public static void putBooleanPreference(String key, boolean value)
  {
    putStringPreference(key, Boolean.toString(value));
  }

  private static void flush(Preferences prefs)
  {
    try
    {
      prefs.flush();
    }
    catch (BackingStoreException e)
    {
      log("Failed to store preferences", e);
    }
  }

  /**
   * @param path path of the image on the class path, e.g.
   *          "se/belbezo/facilialib/resources/images/db/Icon.png"
   * @return the image as an icon
   * @see #getImage(String)
   */
  public static ImageIcon getImageIcon(String path)
  {
    return new ImageIcon(getImage(path));
  }

  /**
   * @param path path of the image on the class path
   * @return the image, or a blank placeholder (an empty grey frame) when there is no such image or
   *         it can't be read; the blank one's size is taken from the digits ending the file name (16 when
   *         there are none)
   */
  public static BufferedImage getImage(String path)
  {
    synchronized (images)
    {
      BufferedImage image = images.get(path);
      if (image == null)
      {
        URL url = Resources.class.getClassLoader().getResource(path);
        if (url != null)
        {
          try
          {
            image = ImageIO.read(url);
          }
          catch (IOException e)
          {
            log("Failed to read the image " + path, e);
          }
        }
        if (image == null)
        {
          int size = 16;
          Matcher m = SIZE.matcher(path);
          if (m.find())
          {
            size = Math.max(1, Math.min(256, Integer.parseInt(m.group(1))));
          }
          image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
          Graphics g = image.getGraphics();
          g.setColor(Color.LIGHT_GRAY);
          g.drawRect(0, 0, size - 1, size - 1);
          g.dispose();
        }
        images.put(path, image);
      }
      return image;
    }
  }

  public static void log(String message, Throwable e)
  {
    Logger.getLogger(applicationName).log(Level.WARNING, message, e);
  }

  /**
   * @return the application folder, "." followed by the application prefix in the user's home;
   *         made when missing
   */
  public static File getApplicationDir()
  {
    File dir = new File(System.getProperty("user.home"), "." + getPrefix());
    if (!dir.exists())
    {
      dir.mkdirs();
    }
    return dir;
  }

  /**
   * Adds the "lib" folders of the working folder and of the application folder to the
   * java.library.path property, where native libraries are looked for.
   */
  public static void updateLibraryPath()
  {
    String path = System.getProperty("java.library.path", "");
    for (File dir : new File[] { new File("lib").getAbsoluteFile(), new File(getApplicationDir(), "lib") })
    {
      String entry = dir.getPath();
      if (dir.isDirectory() && !(File.pathSeparator + path + File.pathSeparator).contains(File.pathSeparator + entry + File.pathSeparator))
      {
        path = path.length() == 0 ? entry : path + File.pathSeparator + entry;
      }
    }
    System.setProperty("java.library.path", path);
  }
}
