/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;

/**
 * A text pane for a free description, with a tool bar above it that callers may fill.
 */
public class DescriptionPanel extends AbstractPanel
{
  private JTextPane textPane;

  @Override
  protected void createComponents()
  {
    textPane = new JTextPane();
  }

  @Override
  protected JToolBar createToolBar()
  {
    return ComponentFactory.createToolBar();
  }

  @Override
  protected JComponent createView()
  {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(getToolBar(), BorderLayout.NORTH);
    JScrollPane scroll = new JScrollPane(textPane);
    scroll.setPreferredSize(new java.awt.Dimension(300, 150));
    panel.add(scroll, BorderLayout.CENTER);
    return panel;
  }

  public JTextPane getTextPane()
  {
    return textPane;
  }

  public String getText()
  {
    return textPane.getText();
  }

  public void setText(String text)
  {
    textPane.setText(text);
  }
}
