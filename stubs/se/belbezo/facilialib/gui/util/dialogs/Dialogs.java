/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.util.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Message, error, exception and confirmation dialogs. Without a parent they are placed over the
 * active window. Without a screen (headless) they are written to standard error, and a
 * confirmation answers no.
 */
public class Dialogs
{
  public static void message(Component parent, String message)
  {
    show(parent, "Message", message, JOptionPane.INFORMATION_MESSAGE);
  }

  public static void error(String message)
  {
    error(null, message);
  }

  public static void error(Component parent, String message)
  {
    show(parent, "Error", message, JOptionPane.ERROR_MESSAGE);
  }

  public static void exception(Throwable e)
  {
    exception(null, "Error", null, e);
  }

  public static void exception(String message, Throwable e)
  {
    exception(null, "Error", message, e);
  }

  public static void exception(Component parent, String message, Throwable e)
  {
    exception(parent, "Error", message, e);
  }

  /**
   * Shows the message (or, without one, the exception's own message) with the stack trace below
   * it.
   */
  public static void exception(Component parent, String title, String message, Throwable e)
  {
    e.printStackTrace();
    String text = message != null ? message : String.valueOf(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e);
    // The causes' messages (the database's own, say) follow on lines of their own.
    for (Throwable c = e.getCause(); c != null && c != c.getCause(); c = c.getCause())
    {
      if (c.getLocalizedMessage() != null && !text.contains(c.getLocalizedMessage()))
      {
        text += "\n" + c.getLocalizedMessage();
      }
    }
    if (GraphicsEnvironment.isHeadless())
    {
      System.err.println(title + ": " + text);
      return;
    }
    StringWriter trace = new StringWriter();
    e.printStackTrace(new PrintWriter(trace));
    JTextArea traceTA = new JTextArea(trace.toString());
    traceTA.setEditable(false);
    traceTA.setCaretPosition(0);
    JScrollPane scroll = new JScrollPane(traceTA);
    scroll.setPreferredSize(new Dimension(500, 160));
    JPanel panel = new JPanel(new BorderLayout(0, 6));
    JTextArea textTA = new JTextArea(text);
    textTA.setEditable(false);
    textTA.setOpaque(false);
    panel.add(textTA, BorderLayout.NORTH);
    panel.add(scroll, BorderLayout.CENTER);
    JOptionPane.showMessageDialog(owner(parent), panel, title, JOptionPane.ERROR_MESSAGE);
  }

  /**
   * @param message a text or a component (for example a combo box to choose from)
   * @return true if the user answered OK
   */
  public static boolean confirm(Object message)
  {
    return confirm("Confirm", message);
  }

  public static boolean confirm(String title, Object message)
  {
    return confirm(null, title, message);
  }

  public static boolean confirm(Component parent, Object message)
  {
    return confirm(parent, "Confirm", message);
  }

  private static boolean confirm(Component parent, String title, Object message)
  {
    if (GraphicsEnvironment.isHeadless())
    {
      System.err.println(title + ": " + message + " (no screen: answered no)");
      return false;
    }
    return JOptionPane.showConfirmDialog(owner(parent), message, title,
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION;
  }

  private static void show(Component parent, String title, String message, int type)
  {
    if (GraphicsEnvironment.isHeadless())
    {
      System.err.println(title + ": " + message);
      return;
    }
    JOptionPane.showMessageDialog(owner(parent), message, title, type);
  }

  private static Component owner(Component parent)
  {
    return parent != null ? parent : KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
  }
}
