/*
 * Tests the login flow from program start and from the workbench. The first test runs Main.main on
 * its own thread and polls the open windows for the visible dialog titled Labels.LOGIN. It checks
 * that OK is disabled for an empty name, that a wrong password leaves the dialog showing "Failed
 * to login" with nobody logged in, and that the right password lets main return with the workbench
 * frame showing. The second test presses the workbench login action twice through press: Cancel
 * keeps the previous user logged in, and OK switches to the other user. In both tests, users made
 * by loginToNewProject log in with their login as the password.
 */
package se.belbezo.newdb.gui;

import static org.junit.jupiter.api.Assertions.*;
import static se.belbezo.newdb.TestDatabase.*;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.workbench.Workbench;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.main.Main;

/** Job 1: the program's start, as a user logs in, and a login again from the workbench. */
class DatabaseLoginScreenTest
{
  @Test
  void wrongPasswordBringsTheDialogBackAndTheRightOneOpensTheWorkbench() throws Exception
  {
    String login = loginToNewProject(DatabaseRole.ROLE_OPERATOR).getCurrentUser().getLogin();
    // Main.main needs its own thread because the test drives the dialog while main is still
    // running; a Runnable cannot throw checked exceptions, so they are rethrown unchecked.
    Thread main = new Thread(() ->
    {
      try
      {
        Main.main(new String[0]);
      }
      catch (Exception e)
      {
        throw new IllegalStateException(e);
      }
    });
    main.start();
    JDialog dialog = waitFor(() -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JDialog
        && Labels.LOGIN.equals(((JDialog) w).getTitle())).map(w -> (JDialog) w).findFirst().orElse(null));
    // The indices depend on component order, with the name field first and the password field
    // second.
    List<JTextField> fields = components(dialog, JTextField.class); // name, password
    JButton ok = components(dialog, JButton.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get();

    onEdt(() -> { fields.get(0).setText(""); return null; });
    assertFalse(ok.isEnabled());
    onEdt(() -> { fields.get(0).setText(login); fields.get(1).setText("wrong"); ok.doClick(); return null; });
    // This polls until the dialog is showing and carries the failure label; waitFor gives up after
    // 400 tries spaced 50 ms apart.
    waitFor(() -> dialog.isShowing() && components(dialog, JLabel.class).stream()
        .anyMatch(l -> "Failed to login".equals(l.getText())) ? dialog : null);
    assertFalse(DefaultDatabaseModel.isLoggedIn());

    // Only the password changes, because the name field still holds the login from the failed try.
    onEdt(() -> { fields.get(1).setText(login); ok.doClick(); return null; });
    // join waits at most 30 seconds, and isAlive then tells whether main really returned rather
    // than the wait timing out.
    main.join(30000);
    assertFalse(main.isAlive());
    assertTrue(DefaultDatabaseModel.isLoggedIn());
    assertEquals(login, DefaultDatabaseModel.getModel().getCurrentUser().getLogin());
    assertTrue(Workbench.getFrame().isShowing());
  }

  @Test
  void theWorkbenchLoginButtonLogsInAndItsCancelKeepsTheProgramRunning() throws Exception
  {
    String login = loginToNewProject(DatabaseRole.ROLE_OPERATOR).getCurrentUser().getLogin();
    // The second loginToNewProject leaves other as the current user, which is why the cancelled
    // login below must still report other.
    String other = loginToNewProject(DatabaseRole.ROLE_OPERATOR).getCurrentUser().getLogin();
    // The workbench is built first, so its frame exists and the cancel check can find it still
    // showing.
    onEdt(DatabaseWorkbench::getWorkbench);
    Action action = new DatabaseLoginPanel.ParameterDbLoginAction();

    CompletableFuture<Void> cancelled = press(action);
    JDialog dialog = waitFor(DatabaseLoginScreenTest::loginDialog);
    onEdt(() -> { button(dialog, Labels.CANCEL).doClick(); return null; });
    // The future completes only after actionPerformed returns, so this proves the action ended
    // after Cancel while the frame stayed up.
    cancelled.get(60, TimeUnit.SECONDS);
    assertTrue(Workbench.getFrame().isShowing());
    assertEquals(other, DefaultDatabaseModel.getModel().getCurrentUser().getLogin());

    CompletableFuture<Void> confirmed = press(action);
    JDialog again = waitFor(DatabaseLoginScreenTest::loginDialog);
    List<JTextField> fields = components(again, JTextField.class); // name, password
    onEdt(() -> { fields.get(0).setText(login); fields.get(1).setText(login); button(again, "OK").doClick(); return null; });
    confirmed.get(60, TimeUnit.SECONDS);
    assertEquals(login, DefaultDatabaseModel.getModel().getCurrentUser().getLogin());
  }

  /** Runs the action on the event thread; the future completes when it returns. */
  private static CompletableFuture<Void> press(Action action)
  {
    // invokeLater rather than invokeAndWait keeps the test thread free to find and click in the
    // login dialog that the action shows.
    CompletableFuture<Void> done = new CompletableFuture<>();
    SwingUtilities.invokeLater(() -> { action.actionPerformed(null); done.complete(null); });
    return done;
  }

  private static JDialog loginDialog()
  {
    return Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && w instanceof JDialog
        && Labels.LOGIN.equals(((JDialog) w).getTitle())).map(w -> (JDialog) w).findFirst().orElse(null);
  }

  private static JButton button(JDialog dialog, String text)
  {
    // get() throws NoSuchElementException when no button has that text.
    return components(dialog, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
  }

  private static <T> T waitFor(java.util.function.Supplier<T> what) throws InterruptedException
  {
    // 400 tries with a 50 ms sleep each give roughly 20 seconds before the AssertionError.
    for (int i = 0; i < 400; i++)
    {
      T found = what.get();
      if (found != null)
      {
        return found;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("timed out");
  }
}
