/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.ui.svn;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.gui.workbench.preferences.SubversionPreferencesView;
import se.belbezo.facilialib.resources.Resources;

/**
 * Lets the user walk the Subversion repository of the preferences (svn.url, svn.username,
 * svn.password; http(s)://, svn:// and file:// URLs) in a tree whose folders are read when
 * opened, and choose a file or folder.
 */
public class SVNBrowser
{
  private static boolean setUp;

  /**
   * @param title the dialog's title
   * @param path the folder to start at, relative to the repository URL; null for the URL itself
   * @return the chosen entry (its URL and last changed revision), null if cancelled
   * @throws SVNException when no URL is set or the repository cannot be reached
   */
  public static SVNDirEntry showBrowser(String title, String path) throws SVNException
  {
    String url = Resources.getStringPreference(SubversionPreferencesView.URL);
    if (url == null || url.trim().length() == 0)
    {
      throw new SVNException(SVNErrorMessage.create(SVNErrorCode.BAD_URL,
          "No Subversion repository is set in the preferences"));
    }
    synchronized (SVNBrowser.class)
    {
      if (!setUp)
      {
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        FSRepositoryFactory.setup();
        setUp = true;
      }
    }
    SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(url.trim()));
    String user = Resources.getStringPreference(SubversionPreferencesView.USER_NAME, "");
    String password = Resources.getStringPreference(SubversionPreferencesView.PASSWORD, "");
    repository.setAuthenticationManager(BasicAuthenticationManager.newInstance(user, password.toCharArray()));
    try
    {
      String start = path != null ? path : "";
      SVNDirEntry root = repository.info(start, -1);
      if (root == null)
      {
        throw new SVNException(SVNErrorMessage.create(SVNErrorCode.FS_NOT_FOUND, "There is no " + start + " in " + url));
      }
      return choose(title, repository, new Node(start, root));
    }
    finally
    {
      repository.closeSession();
    }
  }

  private static SVNDirEntry choose(String title, final SVNRepository repository, Node root)
  {
    // The tree shows its root open from the start, without asking the expansion listener.
    if (root.isFolder())
    {
      root.load(repository, null);
    }
    final DefaultTreeModel model = new DefaultTreeModel(root);
    final JTree tree = new JTree(model);
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    tree.setCellRenderer(new DefaultTreeCellRenderer()
    {
      public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
          boolean leaf, int row, boolean hasFocus)
      {
        super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
        if (value instanceof Node && ((Node) value).isFolder())
        {
          setIcon(UIManager.getIcon(expanded ? "Tree.openIcon" : "Tree.closedIcon"));
        }
        return this;
      }
    });
    tree.addTreeWillExpandListener(new TreeWillExpandListener()
    {
      public void treeWillExpand(TreeExpansionEvent event)
      {
        Node node = (Node) event.getPath().getLastPathComponent();
        if (!node.loaded)
        {
          node.load(repository, tree);
          model.nodeStructureChanged(node);
        }
      }

      public void treeWillCollapse(TreeExpansionEvent event)
      {
      }
    });

    JScrollPane scroll = new JScrollPane(tree);
    scroll.setPreferredSize(new Dimension(450, 400));
    final JOptionPane pane = new JOptionPane(scroll, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
    // A double click on a file chooses it.
    tree.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent e)
      {
        TreePath p = tree.getPathForLocation(e.getX(), e.getY());
        if (e.getClickCount() == 2 && p != null && !((Node) p.getLastPathComponent()).isFolder())
        {
          tree.setSelectionPath(p);
          pane.setValue(JOptionPane.OK_OPTION);
        }
      }
    });
    JDialog dialog = pane.createDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), title);
    dialog.setResizable(true);
    dialog.setVisible(true);
    dialog.dispose();

    TreePath selected = tree.getSelectionPath();
    if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()) || selected == null)
    {
      return null;
    }
    return ((Node) selected.getLastPathComponent()).entry;
  }

  /** An entry of the repository with its path relative to the repository URL. */
  private static class Node extends DefaultMutableTreeNode
  {
    final String path;
    final SVNDirEntry entry;
    boolean loaded;

    Node(String path, SVNDirEntry entry)
    {
      this.path = path;
      this.entry = entry;
      if (isFolder())
      {
        // Placeholder, so that the folder can be opened before its entries are read.
        add(new DefaultMutableTreeNode("..."));
      }
    }

    boolean isFolder()
    {
      return entry.getKind() == SVNNodeKind.DIR;
    }

    public boolean isLeaf()
    {
      return !isFolder();
    }

    /** Reads the folder's entries, folders first, each by name. */
    @SuppressWarnings("unchecked")
    void load(SVNRepository repository, Component parent)
    {
      loaded = true;
      removeAllChildren();
      try
      {
        List<SVNDirEntry> entries = new ArrayList<SVNDirEntry>(
            (Collection<SVNDirEntry>) repository.getDir(path, -1, null, (Collection<SVNDirEntry>) null));
        entries.sort((a, b) -> a.getKind() != b.getKind() ? (a.getKind() == SVNNodeKind.DIR ? -1 : 1)
            : a.getName().compareToIgnoreCase(b.getName()));
        for (SVNDirEntry e : entries)
        {
          add(new Node(path.length() == 0 ? e.getName() : path + "/" + e.getName(), e));
        }
      }
      catch (SVNException e)
      {
        Dialogs.exception(parent, "Failed to read " + entry.getURL(), e);
      }
    }

    public String toString()
    {
      return entry.getName() == null || entry.getName().length() == 0 ? entry.getURL().toDecodedString()
          : entry.getName();
    }
  }
}
