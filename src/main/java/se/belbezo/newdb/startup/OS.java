package se.belbezo.newdb.startup;

/**
 * Tells which operating system the program runs on, from the os.name system property.
 */
public class OS
{
  private static final String NAME = System.getProperty("os.name", "").toLowerCase();

  public static boolean isLinux()
  {
    return NAME.startsWith("linux");
  }

  public static boolean isMacOSX()
  {
    return NAME.startsWith("mac");
  }
}
