/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component;

import java.awt.BorderLayout;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A panel with its main options always shown ({@link #createLessPanel()}) and more options
 * ({@link #createMorePanel()}) that a toggle button shows and hides; they start hidden.
 */
public abstract class MoreOptionPanel extends AbstractPanel
{
  protected JComponent lessP;
  protected JComponent moreP;
  protected AbstractButton toggleB;

  public abstract JComponent createLessPanel();

  public abstract JComponent createMorePanel();

  @Override
  protected void createComponents()
  {
    lessP = createLessPanel();
    moreP = createMorePanel();
    moreP.setVisible(false);
    toggleB = new JToggleButton("More");
    toggleB.addActionListener(e -> setMoreVisible(toggleB.isSelected()));
  }

  /** Shows or hides the more options. */
  public void setMoreVisible(boolean visible)
  {
    toggleB.setSelected(visible);
    toggleB.setText(visible ? "Less" : "More");
    moreP.setVisible(visible);
    if (moreP.getParent() != null)
    {
      moreP.getParent().revalidate();
      moreP.getParent().repaint();
    }
  }

  @Override
  protected JComponent createView()
  {
    JPanel panel = new JPanel(new BorderLayout(3, 3));
    panel.add(lessP, BorderLayout.CENTER);
    panel.add(toggleB, BorderLayout.EAST);
    panel.add(moreP, BorderLayout.SOUTH);
    return panel;
  }
}
