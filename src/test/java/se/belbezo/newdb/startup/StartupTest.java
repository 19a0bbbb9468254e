/*
 * Tests the Startup launcher by subclassing it so that its application folder and local lib folder
 * are inside the test's temporary folder. writeJar compiles a one-line main class with the system
 * Java compiler and packs it into a jar; launching with that class name proves through a system
 * property that the jar was loaded and its main run. Other tests run CompareDate in a separate JVM
 * and read its exit code, and check that Util.readExecText returns a command's full output when it
 * is larger than a pipe holds.
 */
package se.belbezo.newdb.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest
{
  /**
   * JUnit gives each test a new, empty temporary folder.
   */
  @TempDir
  Path dir;

  /** A launcher whose application folder and local lib folder lie in the test's folder. */
  private Startup launcher(File app, File localLib)
  {
    // Only the two folder lookups are overridden; launching keeps the logic of Startup.
    return new Startup()
    {
      @Override
      public File getApplicationDir()
      {
        return app;
      }

      @Override
      protected File getLocalLibDir()
      {
        return localLib;
      }
    };
  }

  /** Writes a jar holding a main class that stores its first argument under the given property. */
  private void writeJar(File libDir, String className, String property) throws Exception
  {
    Path src = Files.createDirectories(dir.resolve("src-" + className));
    Path java = src.resolve(className + ".java");
    // The generated main reads a[0], so each launch must pass at least one argument.
    Files.writeString(java, "public class " + className + " { public static void main(String[] a) { System.setProperty(\""
        + property + "\", a[0]); } }");
    // Needs a JDK, since the system compiler is absent on a bare runtime; 0 means the compile
    // succeeded.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.toString(), java.toString()));
    libDir.mkdirs();
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(libDir, className + ".jar"))))
    {
      // The class is stored at the jar root because the generated source has no package.
      jar.putNextEntry(new JarEntry(className + ".class"));
      jar.write(Files.readAllBytes(src.resolve(className + ".class")));
    }
  }

  @Test
  void copiesNewerLocalLibAndRunsMainFromItsJars() throws Exception
  {
    File app = dir.resolve("app").toFile();
    File localLib = dir.resolve("lib").toFile();
    writeJar(localLib, "FreshMain", "startup.fresh");

    // The application folder does not exist yet, so the jar can only come from the local lib
    // folder.
    launcher(app, localLib).launch("FreshMain", new String[] { "ran" });

    assertEquals("ran", System.getProperty("startup.fresh"));
    assertTrue(new File(app, "lib/FreshMain.jar").exists());
  }

  @Test
  void appliesPendingUpdateBeforeStart() throws Exception
  {
    File app = dir.resolve("app").toFile();
    File localLib = dir.resolve("lib").toFile();
    localLib.mkdirs();
    // The local lib folder is dated 1000 ms after the epoch so it is not taken as newer than the
    // application's lib.
    localLib.setLastModified(1000);
    File libDir = new File(app, "lib");
    writeJar(libDir, "OldMain", "startup.old");
    // The pending update lies in the application's updates folder.
    writeJar(new File(app, "updates"), "UpdatedMain", "startup.updated");

    launcher(app, localLib).launch("UpdatedMain", new String[] { "updated" });

    assertEquals("updated", System.getProperty("startup.updated"));
    assertTrue(new File(libDir, "UpdatedMain.jar").exists());
    assertFalse(new File(libDir, "OldMain.jar").exists());
    assertFalse(new File(app, "updates").exists());
    // After the update the old jar is gone, the updates folder is removed and no full backup
    // folder is left.
    assertFalse(new File(app, "full_backup").exists());
  }

  private int compare(File a, File b) throws Exception
  {
    // CompareDate runs in its own JVM with the same Java, home folder and class path, and its exit
    // code is the result.
    String java = System.getProperty("java.home") + "/bin/java";
    Process p = new ProcessBuilder(java, "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
        CompareDate.class.getName(), a.toString(), b.toString()).inheritIO().start();
    return p.waitFor();
  }

  @Test
  void compareDateExitsOneOnlyWhenFirstIsNewer() throws Exception
  {
    File a = Files.writeString(dir.resolve("a"), "a").toFile();
    File b = Files.writeString(dir.resolve("b"), "b").toFile();
    // a is 1000 seconds newer than b.
    a.setLastModified(2000000);
    b.setLastModified(1000000);
    assertEquals(1, compare(a, b));
    assertEquals(0, compare(b, a));
  }

  @Test
  void installerCommandsReturnOutputLargerThanThePipe()
  {
    // 20000 lines are more than the pipe holds, as the output of start.bat may be.
    String text = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> Util.readExecText(new String[] { "seq", "20000" }));
    assertTrue(text.startsWith("1\n2\n") && text.endsWith("\n20000\n"));
    // The single-string form of the command must give the same text.
    assertEquals(text, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> Util.readExecText("seq 20000")));
  }
}
