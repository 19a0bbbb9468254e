package se.belbezo.newdb.gui;

import static org.junit.jupiter.api.Assertions.*;
import static se.belbezo.newdb.TestDatabase.*;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.workbench.Workbench;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.main.Main;

/** Job 1: the program's start, as a user logs in. */
class DatabaseLoginScreenTest
{
  @Test
  void wrongPasswordBringsTheDialogBackAndTheRightOneOpensTheWorkbench() throws Exception
  {
    String login = loginToNewProject(DatabaseRole.ROLE_OPERATOR).getCurrentUser().getLogin();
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
    List<JTextField> fields = components(dialog, JTextField.class); // name, password
    JButton ok = components(dialog, JButton.class).stream().filter(b -> "OK".equals(b.getText())).findFirst().get();

    onEdt(() -> { fields.get(0).setText(""); return null; });
    assertFalse(ok.isEnabled());
    onEdt(() -> { fields.get(0).setText(login); fields.get(1).setText("wrong"); ok.doClick(); return null; });
    waitFor(() -> dialog.isShowing() && components(dialog, JLabel.class).stream()
        .anyMatch(l -> "Failed to login".equals(l.getText())) ? dialog : null);
    assertFalse(DefaultDatabaseModel.isLoggedIn());

    onEdt(() -> { fields.get(1).setText(login); ok.doClick(); return null; });
    main.join(30000);
    assertFalse(main.isAlive());
    assertTrue(DefaultDatabaseModel.isLoggedIn());
    assertEquals(login, DefaultDatabaseModel.getModel().getCurrentUser().getLogin());
    assertTrue(Workbench.getFrame().isShowing());
  }

  private static <T> T waitFor(java.util.function.Supplier<T> what) throws InterruptedException
  {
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
