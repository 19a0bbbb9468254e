/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Base of the program's dialogs. The constructor calls, in order, {@link #createActions()},
 * {@link #createComponents()} and {@link #createContentPane()} (which asks for
 * {@link #createView()}). OK calls {@link #confirm()}, Cancel, Escape and the window's close box
 * call {@link #cancel()}; the base versions record the answer and hide the dialog, so a subclass
 * that does not call them keeps the dialog open.
 */
public abstract class AbstractDialog
{
  private final JDialog dialog;
  private final ActionMap actionMap = new ActionMap();
  private final ConfirmPanel confirmPanel;
  private boolean confirmed;

  public AbstractDialog()
  {
    this(null, true);
  }

  public AbstractDialog(Window owner, boolean modal)
  {
    this(owner, modal, true);
  }

  /** @param resizable whether the user may resize the dialog */
  public AbstractDialog(Window owner, boolean modal, boolean resizable)
  {
    dialog = new JDialog(owner, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
    dialog.setResizable(resizable);
    dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    dialog.addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowClosing(WindowEvent e)
      {
        doCancel();
      }
    });
    dialog.getRootPane().registerKeyboardAction(e -> doCancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    confirmPanel = new ConfirmPanel();
    createActions();
    createComponents();
    dialog.setContentPane(createContentPane());
    dialog.getRootPane().setDefaultButton(confirmPanel.getOkButton());
    dialog.pack();
    dialog.setLocationRelativeTo(owner);
  }

  /** The view of the dialog, placed above the OK and Cancel buttons. */
  protected abstract JComponent createView();

  /** Puts the tool bar (if any), the view and the OK/Cancel panel together. */
  protected JComponent createContentPane()
  {
    JPanel panel = new JPanel(new BorderLayout());
    JToolBar toolBar = getToolBar();
    if (toolBar != null)
    {
      panel.add(toolBar, BorderLayout.NORTH);
    }
    panel.add(createView(), BorderLayout.CENTER);
    panel.add(confirmPanel, BorderLayout.SOUTH);
    return panel;
  }

  protected void createActions()
  {
  }

  protected void createComponents()
  {
  }

  /** A tool bar shown above the view; none by default. */
  protected JToolBar getToolBar()
  {
    return null;
  }

  /** Sets the enabled state of the dialog's actions; nothing by default. */
  public void validateActions()
  {
  }

  public ActionMap getActionMap()
  {
    return actionMap;
  }

  public JDialog getDialog()
  {
    return dialog;
  }

  public ConfirmPanel getConfirmPanel()
  {
    return confirmPanel;
  }

  public void setTitle(String title)
  {
    dialog.setTitle(title);
  }

  public void setOkEnabled(boolean enabled)
  {
    confirmPanel.getOkButton().setEnabled(enabled);
  }

  /** Whether the dialog was last closed with OK. */
  public boolean isConfirmed()
  {
    return confirmed;
  }

  /** Shows the dialog; a modal dialog returns when it is closed. */
  public void showDialog()
  {
    confirmed = false;
    if (!dialog.isVisible())
    {
      dialog.setLocationRelativeTo(dialog.getOwner());
    }
    dialog.setVisible(true);
  }

  public void confirm()
  {
    confirmed = true;
    dialog.setVisible(false);
  }

  public void cancel()
  {
    confirmed = false;
    dialog.setVisible(false);
  }

  private void doCancel()
  {
    cancel();
    // A subclass may answer cancel without calling the base: the dialog closes all the same.
    if (dialog.isVisible())
    {
      confirmed = false;
      dialog.setVisible(false);
    }
  }

  public void exception(Exception e)
  {
    exception(null, e);
  }

  /** Shows an error message for the exception over this dialog. */
  public void exception(String message, Exception e)
  {
    e.printStackTrace();
    String text = e.getMessage() != null ? e.getMessage() : e.toString();
    if (message != null)
    {
      text = message + "\n" + text;
    }
    JOptionPane.showMessageDialog(dialog, text, "Error", JOptionPane.ERROR_MESSAGE);
  }

  /** The row of buttons at the bottom: extra buttons, then OK and Cancel. */
  public class ConfirmPanel extends JPanel
  {
    private final JButton okButton;
    private final JButton cancelButton;

    ConfirmPanel()
    {
      super(new FlowLayout(FlowLayout.RIGHT));
      okButton = new JButton(new AbstractAction("OK")
      {
        public void actionPerformed(ActionEvent e)
        {
          confirm();
        }
      });
      cancelButton = new JButton(new AbstractAction(Labels.CANCEL)
      {
        public void actionPerformed(ActionEvent e)
        {
          doCancel();
        }
      });
      add(okButton);
      add(cancelButton);
    }

    public JButton getOkButton()
    {
      return okButton;
    }

    public void setOkLabel(String label)
    {
      okButton.setText(label);
    }

    /** Adds a button in front of OK and Cancel. */
    public void addCenterButton(Component button)
    {
      add(button, getComponentIndex(okButton));
    }

    private int getComponentIndex(Component c)
    {
      for (int i = 0; i < getComponentCount(); i++)
      {
        if (getComponent(i) == c)
          return i;
      }
      return 0;
    }
  }
}
