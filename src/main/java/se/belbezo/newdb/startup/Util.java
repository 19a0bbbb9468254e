/*
 * Static helpers for the startup classes. They run a command and read its standard output, read a
 * Windows registry value through REG.EXE, locate the per-user application directory, and copy or
 * delete directory trees. The tree helpers report failure by returning false, while copyFile
 * reports failure only by throwing IOException.
 */
package se.belbezo.newdb.startup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.StringTokenizer;

public class Util
{
  public static String readRegistry(String path, String key) throws Exception
  {
    String text = readExecText("REG.EXE QUERY \"" + path + "\"");

    // Tokens are split only on newlines and tabs, so the key, its type and its value must be
    // tab-separated to match. Spaces stay inside tokens and are removed by trim.
    StringTokenizer tokenizer = new StringTokenizer(text, "\n\t");

    while (tokenizer.hasMoreTokens())
    {
      String token = tokenizer.nextToken();

      if (token.trim().equals(key))
      {
        // skip the value type, the value follows it
        tokenizer.nextToken();
        // If the key is the last or second-to-last token, nextToken throws NoSuchElementException
        // instead of the method returning null.
        return tokenizer.nextToken().trim();
      }
    }

    return null;
  }

  public static String getStackTrace(Throwable e)
  {
    StringBuilder buffer = new StringBuilder();

    // Only the stack frames are recorded; the exception's class and message are left out.
    StackTraceElement t[] = e.getStackTrace();

    for (StackTraceElement element : t)
    {
      buffer.append(element.toString()).append("\n");
    }

    return buffer.toString();
  }

  private static String readText(InputStream fis) throws IOException
  {
    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
    String line = null;
    StringBuilder text = new StringBuilder();

    while ((line = reader.readLine()) != null)
    {
      text.append(line);
      text.append("\n");
    }

    reader.close();
    fis.close();
    return text.toString();
  }

  public static String readExecText(String command) throws IOException, InterruptedException
  {
    Process proc = Runtime.getRuntime().exec(command);
    // Standard output is read while the process runs, so a full output pipe cannot stall it.
    String text = readText(proc.getInputStream());
    proc.waitFor();
    return text;
  }

  public static String readExecText(String[] command) throws IOException, InterruptedException
  {
    Process proc = Runtime.getRuntime().exec(command);
    String text = readText(proc.getInputStream());
    proc.waitFor();
    return text;
  }

  /**
   * Linux and macOS use the working directory; other systems use "Belbezo DB" under APPDATA.
   */
  public static File getApplicationDir()
  {
    if (OS.isLinux() || OS.isMacOSX())
    {
      return new File(System.getProperty("user.dir"));
    }
    else
    {
      return new File(getAppDataFile(), "Belbezo DB");
    }

  }

  public static File getAppDataFile()
  {
    // If APPDATA is unset, getenv returns null and the File constructor throws
    // NullPointerException.
    return new File(System.getenv("APPDATA"));
  }

  public static boolean deleteRecursively(File root)
  {
    boolean success = true;

    // list returns null for a missing path or a plain file, so the loop is skipped and root.delete
    // alone decides the result.
    String[] files = root.list();
    if (files != null)
    {
      for (String name : files)
      {
        File file = new File(root, name);
        if (file.isFile())
          success &= file.delete();
        else
          success &= deleteRecursively(file);

        // The first failure stops the walk and returns false, leaving the remaining entries and
        // the root in place.
        if (!success)
        {
          System.out.println("Could not delete file " + file);
          return false;
        }
      }
    }

    return root.delete();
  }

  public static void copyFile(File source, File target) throws IOException
  {
    FileInputStream fis = new FileInputStream(source);
    FileOutputStream fos = new FileOutputStream(target);

    FileChannel sourceChannel = fis.getChannel();
    FileChannel destinationChannel = fos.getChannel();
    sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);

    fos.flush();

    sourceChannel.close();
    destinationChannel.close();
    fis.close();
    fos.close(); // to ensure that it is closed
  }

  public static boolean copyRecursively(File sourceDir, File targetDir) throws IOException
  {
    boolean success = true;

    // An existing target is reused, so files already in it that are absent from the source stay.
    if (!targetDir.exists())
    {
      success = targetDir.mkdirs();
    }

    File[] files = sourceDir.listFiles();
    if (success && files != null)
    {
      for (File file : files)
      {
        File targetFile = new File(targetDir, file.getName());
        // copyFile reports failure only by throwing, so success changes only through
        // subdirectories.
        if (file.isFile())
          copyFile(file, targetFile);
        else
          success &= copyRecursively(file, targetFile);

        if (!success)
        {
          System.out.println("Could not copy file " + file);
          return false;
        }
      }
    }

    return success;
  }
}
