/*
 * Compares two files' modification times and reports the result in the exit code: 1 when the first
 * file is newer, 0 when the second is newer or the times are equal.
 */
package se.belbezo.newdb.startup;

import java.io.File;

public class CompareDate
{
  public static void main(String[] args)
  {
    File a = new File(args[0]);
    File b = new File(args[1]);

    System.out.println("Comparing "+a+":"+a.lastModified());
    System.out.println("with "+b+":"+b.lastModified());

    if (a.lastModified() > b.lastModified())
    {
      System.out.println("A last modified");
      System.exit(1);
    }
    else
    {
      System.out.println("B last modified");
      System.exit(0);
    }
  }
}
