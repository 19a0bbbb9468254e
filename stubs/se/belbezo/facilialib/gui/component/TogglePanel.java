/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A title bar with a toggle button that shows or hides a content pane below it.
 */
public class TogglePanel extends AbstractPanel
{
  private JLabel titleL;
  private JToggleButton toggleB;
  private JPanel contentP;
  private JComponent content;

  @Override
  protected void createComponents()
  {
    titleL = new JLabel();
    toggleB = new JToggleButton();
    toggleB.setSelected(true);
    toggleB.addActionListener(e -> setCollapsed(!toggleB.isSelected()));
    contentP = new JPanel(new BorderLayout());
  }

  @Override
  protected JComponent createView()
  {
    JPanel header = new JPanel(new BorderLayout(5, 0));
    header.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    header.add(titleL, BorderLayout.CENTER);
    header.add(toggleB, BorderLayout.EAST);
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(header, BorderLayout.NORTH);
    panel.add(contentP, BorderLayout.CENTER);
    return panel;
  }

  public void setTitle(String title)
  {
    titleL.setText(title);
  }

  public void setToggleText(String text)
  {
    toggleB.setText(text);
  }

  public void setContentPane(JComponent content)
  {
    contentP.removeAll();
    this.content = content;
    if (content != null)
    {
      contentP.add(content, BorderLayout.CENTER);
    }
    contentP.revalidate();
  }

  public void setCollapsed(boolean collapsed)
  {
    toggleB.setSelected(!collapsed);
    contentP.setVisible(!collapsed && content != null);
    if (contentP.getParent() != null)
    {
      contentP.getParent().revalidate();
      contentP.getParent().repaint();
    }
  }
}
