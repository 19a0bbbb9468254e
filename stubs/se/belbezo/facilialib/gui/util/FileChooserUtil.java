/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.util;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import se.belbezo.facilialib.gui.util.dialogs.Dialogs;

/**
 * File choosers for opening and saving; each remembers the folder last used.
 */
public class FileChooserUtil
{
  /** Excel workbooks, old (.xls) and new (.xlsx, .xlsm) format. */
  public static final FileFilter EXCEL_FILTER_EXTENDED = new FileNameExtensionFilter(
      "Excel workbooks (*.xls, *.xlsx, *.xlsm)", "xls", "xlsx", "xlsm");

  private static File lastDirectory;

  public static File showOpenFileChooserDialog(Component parent, FileFilter[] filters)
  {
    return showOpenFileChooserDialog(parent, null, false, filters);
  }

  /**
   * @param title the chooser's title, or null for the default one
   * @param directories true to choose a folder instead of a file
   * @return the chosen file or folder, null if cancelled
   */
  public static File showOpenFileChooserDialog(Component parent, String title, boolean directories,
      FileFilter... filters)
  {
    JFileChooser chooser = createChooser(title, filters);
    if (directories)
    {
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    }
    return chosen(chooser, chooser.showOpenDialog(parent));
  }

  /**
   * Adds the extension of the selected filter when the typed name has none, and asks before
   * replacing a file.
   */
  public static File showSaveFileChooserDialog(Component parent, FileFilter[] filters)
  {
    JFileChooser chooser = createChooser(null, filters);
    File file = chosen(chooser, chooser.showSaveDialog(parent));
    if (file == null)
    {
      return null;
    }
    if (file.getName().indexOf('.') < 0 && chooser.getFileFilter() instanceof FileNameExtensionFilter)
    {
      String ext = ((FileNameExtensionFilter) chooser.getFileFilter()).getExtensions()[0];
      file = new File(file.getParentFile(), file.getName() + "." + ext);
    }
    if (file.exists() && !Dialogs.confirm("Replace file",
        "The file " + file.getName() + " exists. Replace it?"))
    {
      return null;
    }
    return file;
  }

  private static JFileChooser createChooser(String title, FileFilter[] filters)
  {
    JFileChooser chooser = new JFileChooser(lastDirectory);
    if (title != null)
    {
      chooser.setDialogTitle(title);
    }
    if (filters != null && filters.length > 0)
    {
      chooser.setAcceptAllFileFilterUsed(false);
      for (FileFilter filter : filters)
      {
        chooser.addChoosableFileFilter(filter);
      }
      chooser.setFileFilter(filters[0]);
    }
    return chooser;
  }

  private static File chosen(JFileChooser chooser, int answer)
  {
    if (answer != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null)
    {
      return null;
    }
    File file = chooser.getSelectedFile();
    lastDirectory = file.isDirectory() ? file : file.getParentFile();
    return file;
  }
}
