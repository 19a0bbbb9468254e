/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.util.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.util.ReportingSwingWorker;

/**
 * A modal dialog that runs its worker, shows the worker's messages and progress, and closes when
 * the worker is done (or cancelled). Making one runs the worker: the constructor returns when the
 * dialog has closed.
 */
public class ProgressDialog extends JDialog
{
  protected final JLabel statusLabel;
  protected final JProgressBar progressBar;
  private final ReportingSwingWorker<?, ?> worker;

  public ProgressDialog(Window owner, String title, ReportingSwingWorker<?, ?> worker)
  {
    super(owner, title, ModalityType.APPLICATION_MODAL);
    this.worker = worker;
    statusLabel = new JLabel(title != null ? title : " ");
    progressBar = new JProgressBar(0, 100);
    progressBar.setIndeterminate(true);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        ProgressDialog.this.worker.cancel(true);
      }
    });
    worker.addPropertyChangeListener(new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent evt)
      {
        if ("progress".equals(evt.getPropertyName()))
        {
          progressBar.setIndeterminate(false);
          progressBar.setValue((Integer) evt.getNewValue());
        }
        else if ("message".equals(evt.getPropertyName()) && evt.getNewValue() != null)
        {
          statusLabel.setText(evt.getNewValue().toString());
        }
        else if ("state".equals(evt.getPropertyName()) && evt.getNewValue() == SwingWorker.StateValue.DONE)
        {
          setVisible(false);
          dispose();
        }
      }
    });
    showDialog();
  }

  /**
   * Runs the worker behind a progress dialog over the active window, showing the message until
   * the worker reports its own.
   */
  public static void execute(String message, ReportingSwingWorker<?, ?> worker)
  {
    new ProgressDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), message, worker);
  }

  /**
   * Builds the dialog, starts the worker and shows the dialog until the worker is done.
   */
  public void showDialog()
  {
    Runnable show = new Runnable()
    {
      public void run()
      {
        setContentPane(createView());
        setSize(getDefaultSize());
        setLocationRelativeTo(getOwner());
        worker.execute();
        // The dialog closes itself on the worker's DONE event, which is handled on this thread.
        if (!worker.isDone())
        {
          setVisible(true);
        }
      }
    };
    if (SwingUtilities.isEventDispatchThread())
    {
      show.run();
    }
    else
    {
      try
      {
        SwingUtilities.invokeAndWait(show);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }
      catch (InvocationTargetException e)
      {
        throw new IllegalStateException(e.getCause());
      }
    }
  }

  protected Dimension getDefaultSize()
  {
    return new Dimension(400, 130);
  }

  /**
   * The status text over the progress bar, and a cancel button.
   */
  protected JComponent createView()
  {
    JPanel panel = new JPanel(new BorderLayout(0, 6));
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    panel.add(statusLabel, BorderLayout.NORTH);
    panel.add(progressBar, BorderLayout.CENTER);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    buttons.add(new JButton(new CancelAction(this)));
    panel.add(buttons, BorderLayout.SOUTH);
    return panel;
  }

  /**
   * Cancels the dialog's worker; the dialog then closes.
   */
  public static class CancelAction extends AbstractAction
  {
    private final ProgressDialog dialog;

    public CancelAction(ProgressDialog dialog)
    {
      super(Labels.CANCEL);
      this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e)
    {
      dialog.worker.cancel(true);
    }
  }
}
