/*
 * Windows install step that finds a Java 8 javaw.exe, recreates the application directory and
 * writes a one-line startup.txt describing how to launch the application. It then runs start.bat.
 * The JDK is looked up in the registry first and, failing that, among the jdk1.8 folders beside
 * the running Java installation. Failures are collected in errorMessage and log, and the finally
 * block shows them in one dialog. Exits that show their own dialog leave errorMessage null.
 */
package se.belbezo.newdb.startup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;

import javax.swing.JOptionPane;

public class Install
{
  public static void main(String[] args)
  {
    String errorMessage = null;
    String log = "";

    try
    {
      String path = "HKLM\\Software\\JavaSoft\\Java Development Kit\\1.8";
      String key = "JavaHome";

      File jdkBin = null;
      try
      {
        String javaHomeText = Util.readRegistry(path, key);
        // Registry output accumulates in log so that a later failure dialog can show what was
        // found.
        log = log + javaHomeText + "\n"; 
        
        if (javaHomeText != null) jdkBin = new File(javaHomeText, "bin/javaw.exe");
      }
      catch (Exception e)
      {
        // The raw REG.EXE output is added for the dialog; a failure here only prints a stack
        // trace.
        try
        {
          String text = Util.readExecText("REG.EXE QUERY \"" + path + "\"");
          log = log + text + "\n";
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }

        log = log + " Could not locate JDK from registry\n";
      }
      
      if (jdkBin == null || !jdkBin.exists())
      {
        File javaHome = new File(System.getProperty("java.home"));

        // Walks up from java.home to the first ancestor named Java. If there is none,
        // getParentFile eventually yields null and the next getName call throws, which the outer
        // catch reports.
        while (!javaHome.getName().equals("Java"))
        {
          javaHome = javaHome.getParentFile();
        }

        System.out.println(javaHome);

        FilenameFilter filter = new FilenameFilter()
        {
          @Override
          public boolean accept(File dir, String name)
          {
            return name.contains("jdk1.8");
          }
        };
        
        File jdkHome = null;

        File[] files = javaHome.listFiles(filter);
        if (files != null && files.length > 0)
        {
          // Takes the last entry of an unsorted directory listing, so with several jdk1.8 folders
          // the choice depends on the file system's order.
          jdkHome = files[files.length - 1];

          if (jdkHome.exists())
          {
            jdkBin = new File(jdkHome, "bin/javaw.exe");
          }
        }
      }
         
      if (jdkBin == null || !jdkBin.exists())
      {
        JOptionPane.showMessageDialog(null, "Failed to locate JDK "+log);
        return;
      }

      File home = Util.getApplicationDir();
      boolean ok = true;

      if (home.exists())
      {
        // Any existing application directory is removed completely before it is recreated, so
        // nothing from an earlier install remains.
        ok = Util.deleteRecursively(home);

        if (!ok)
        {
          errorMessage = "Failed to delete " + home.getAbsolutePath();
        }
      }
      
      if (ok)
      {
        ok = home.mkdirs();

        if (!ok)
        {
          errorMessage = "Failed to create " + home.getAbsolutePath();
        }
      }

      // A return here still runs the finally block, which shows errorMessage.
      if (!ok) return;

      File file = new File(home, "startup.txt");

      try
      {
        String jdk = ("\"" + jdkBin.getCanonicalPath() + "\"" + " -server" + " -Djava.library.path=" + getLibraryPath(home));
        String memsize = "512";
        String classPath = "\"" + new File("startup.jar").getCanonicalPath() + "\"";
        String startClass = "-jar startup.jar";

        System.out.println("Writing startup.txt");
        System.out.println("Path: " + file.getAbsolutePath());
        System.out.println("JDK:" + jdk);
        System.out.println("classpath:" + classPath);
        System.out.println("startClass:" + startClass);

        FileOutputStream fos = new FileOutputStream(file);

        PrintWriter writer = new PrintWriter(fos);
        // Writes one line of four pipe-separated fields: the quoted javaw path with its options,
        // the start arguments, the quoted classpath and the memory size value.
        writer.println(jdk + "|" + startClass + "|" + classPath + "|" + memsize);
        writer.flush();
        writer.close();
        fos.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        JOptionPane.showMessageDialog(null, "Failed to write startup info:" + file);
        return;
      }

      System.out.println("Auto-launching start.bat");
      try
      {
        Util.readExecText(new String[] { "start.bat" });
      }
      catch (Exception e)
      {
        JOptionPane.showMessageDialog(null, "Failed to autolaunch startup.bat");
      }
    }
    catch (Throwable e)
    {
      errorMessage = Util.getStackTrace(e);
    }
    finally
    {
      if (errorMessage != null)
      {
        JOptionPane.showMessageDialog(null, "Failed to run install:"+errorMessage+log);
      }
    }
  }

  private static String getLibraryPath(File home)
  {
    // Any value other than "64", including null, selects the 32-bit folder; on a 64-bit JVM a home
    // of C:\x gives "C:\x\lib\dll\64" with the quotes.
    String bits = System.getProperty("sun.arch.data.model");
    
    if ("64".equals(bits))
      return "\"" + home.getAbsolutePath() + "\\lib\\dll\\64\"";
    else
      return "\"" + home.getAbsolutePath() + "\\lib\\dll\\32\"";
  }
}
