/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

/**
 * A file field with a Browse button. A change of the file is told as the bound property "file".
 */
public class BrowsePanel extends JPanel
{
  private final JTextField fileTF = new JTextField(20);
  private final FileFilter[] filters;
  private File file;

  public BrowsePanel(FileFilter[] filters)
  {
    super(new BorderLayout(3, 0));
    this.filters = filters != null ? filters : new FileFilter[0];
    fileTF.setEditable(false);
    JButton browseB = new JButton("Browse...");
    browseB.addActionListener(e -> browse());
    add(fileTF, BorderLayout.CENTER);
    add(browseB, BorderLayout.EAST);
  }

  private void browse()
  {
    JFileChooser chooser = new JFileChooser(file != null ? file.getParentFile() : null);
    for (FileFilter filter : filters)
    {
      chooser.addChoosableFileFilter(filter);
    }
    if (filters.length > 0)
    {
      chooser.setFileFilter(filters[0]);
    }
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
    {
      setFile(chooser.getSelectedFile());
    }
  }

  public File getFile()
  {
    return file;
  }

  public void setFile(File file)
  {
    File old = this.file;
    this.file = file;
    fileTF.setText(file != null ? file.getPath() : "");
    firePropertyChange("file", old, file);
  }
}
