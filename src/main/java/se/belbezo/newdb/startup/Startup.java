/*
 * Runs the application from a per-user copy of its lib folder. It installs or refreshes that copy
 * from the local lib folder and applies a pending updates folder. It then builds a class loader
 * over the copy's jars and invokes the named class's static main by reflection. If the class is
 * not found there, it retries once with the local lib folder.
 */
package se.belbezo.newdb.startup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class Startup
{
  private boolean initializing;

  public boolean isInitializing()
  {
    return initializing;
  }
  
  public static void main(String[] args) throws Exception
  {
    Startup startup = new Startup();
    startup.launch("se.belbezo.newdb.main.Main", args);
  }

  public void launch(String mainClass, String[] args) throws Exception
  {
    File libDir = checkLibDir();
    
    try
    {
      ClassLoader classLoader = createClassLoader(libDir);
      startEcolego(classLoader, mainClass, args);
    }
    catch (ClassNotFoundException e)
    {
      ClassLoader classLoader = null;
      File localLibDir = getLocalLibDir();
      
      // When both folders are the same, the retry is skipped, the ClassNotFoundException is
      // swallowed and launch returns without starting anything.
      if (!libDir.equals(localLibDir))
      {
        classLoader = createClassLoader(localLibDir);
        startEcolego(classLoader, mainClass, args);
      }
    }
  }

  protected File checkLibDir()
  {
    File applicationFile = getApplicationDir();

    if (!applicationFile.exists())
    {
      applicationFile.mkdirs();
    }

    File libDir = getLibDir();
    File localLibDir = getLocalLibDir();

    System.out.println(localLibDir +" "+localLibDir.lastModified());
    System.out.println(libDir +" "+libDir.lastModified());
    
    // Directory timestamps decide freshness. With the local lib at 1000 and the copy at 2000, the
    // copy is kept; if the local folder is newer, or the copy is missing, the copy is replaced.
    if (libDir.exists() && localLibDir.lastModified() <= libDir.lastModified())
    {
      // installed libraries are up to date, apply any pending updates
      checkForUpdates(libDir);
    }
    else
    {
      if (!libDir.exists())
      {
        System.out.println("Fresh install");
      }
      else
      {
        System.out.println("Reinstall");
      }

      try
      {
        // A copy failure is only printed, and installation continues.
        Util.copyFile(new File("./startup.txt"), new File(applicationFile, "startup.txt"));
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }

      if (libDir.exists())
      {
        Util.deleteRecursively(libDir);
      }
      
      // Uses mkdir, so the application directory created above must already exist.
      libDir.mkdir();
      
      // A failed copy removes the partial lib, so it is not taken as up to date and the next
      // start copies it again.
      try
      {
        if (!Util.copyRecursively(localLibDir, libDir))
        {
          Util.deleteRecursively(libDir);
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
        Util.deleteRecursively(libDir);
      }
      
    }

    return libDir;
  }

  protected File getLocalLibDir()
  {
    return new File("lib");
  }

  public File getLibDir()
  {
    return new File(getApplicationDir(), "lib");
  }

  public File getApplicationDir()
  {
    return Util.getApplicationDir();
  }

  protected void startEcolego(ClassLoader classLoader, String mainClass, String[] args) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    // The single String[] parameter type selects the standard main signature. args is wrapped in
    // an Object array so it is passed as one argument rather than spread as varargs.
    Class< ? >[] type = new Class[] { String[].class };
    Class< ? > main = classLoader.loadClass(mainClass);
    Method method = main.getMethod("main", type);
    method.invoke(null, new Object[] { args });
  }

  protected ClassLoader createClassLoader(File libDir) throws Exception
  {
    List<URL> jarURLs = new ArrayList<URL>();

    File[] libFiles = libDir.listFiles();

    if (libFiles != null)
    {
      for (File file : libFiles)
      {
        // Only .jar files directly in the folder are added, and subfolders are not searched; an
        // empty or missing folder yields a loader with no jar URLs.
        if (file.getName().endsWith(".jar"))
        {
          jarURLs.add(file.toURI().toURL());
        }
      }
    }

    URL[] urls = new URL[jarURLs.size()];
    jarURLs.toArray(urls);
    URLClassLoader classLoader = new URLClassLoader(urls);
    // The loader also becomes the current thread's context class loader, so lookups through the
    // context loader see the same jars.
    Thread.currentThread().setContextClassLoader(classLoader);
    return classLoader;
  }

  private void checkForUpdates(File libDir)
  {
    File updatesDir = new File(getApplicationDir(), "updates");

    if (updatesDir.exists())
    {
      System.out.println("Making update");
      boolean success;

      File backupDir = new File(getApplicationDir(), "full_backup");
      if (backupDir.exists())
      {
        success = Util.deleteRecursively(backupDir);
        if (!success)
        {
          JOptionPane.showMessageDialog(null, "Could not remove old backup directory!");
          return;
        }
      }
      
      // Swap order: lib becomes full_backup, updates becomes lib, then the backup is deleted. If
      // the second rename fails, the backup is renamed back to lib before the message is shown.
      success = libDir.renameTo(backupDir);
      if (!success)
      {
        JOptionPane.showMessageDialog(null, "Could not perform backup!");
        return;
      }

      success = updatesDir.renameTo(libDir);
      if (!success)
      {
        backupDir.renameTo(libDir);
        JOptionPane.showMessageDialog(null, "Could not perform update, trying rollback.");
        return;
      }

      Util.deleteRecursively(backupDir);
    }
  }
}
