/*
 * Runs the static main of five panel classes by reflection and checks that each opens a new
 * visible JFrame. Its first content component must be at least 300 wide and more than 20 tall, and
 * the frame is disposed before the next panel runs. Windows that existed before each call are
 * excluded, so the frame found is the one just opened.
 */
package se.belbezo.newdb.gui.components;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Job 23: the main of each panel shows it alone in a window. */
class PanelWindowsTest
{
  @Test
  void eachPanelShowsInItsOwnWindow() throws Exception
  {
    for (Class<?> panel : List.of(AddReferencePanel.class, AddCommentPanel.class, EditReferencesPanel.class,
        EditAttachmentsPanel.class, AddAttachmentPanel.class))
    {
      List<Window> before = Arrays.asList(Window.getWindows());
      // The target is null because main is static; the cast to Object passes the array as the
      // single argument instead of spreading it as varargs.
      panel.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
      JFrame frame = (JFrame) Arrays.stream(Window.getWindows()).filter(w -> !before.contains(w) && w.isShowing())
          .findFirst().get();
      // Validating on the event thread lays the frame out, so the size read below is the real one.
      SwingUtilities.invokeAndWait(frame::validate);
      Component view = frame.getContentPane().getComponent(0);
      assertTrue(view.getWidth() >= 300 && view.getHeight() > 20, panel.getSimpleName() + " " + view.getSize());
      SwingUtilities.invokeAndWait(frame::dispose);
    }
  }
}
