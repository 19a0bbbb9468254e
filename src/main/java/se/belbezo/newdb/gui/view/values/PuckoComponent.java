/*
 * Shows a count, an icon and a text side by side, in that order, in an opaque panel. The setters
 * fill each label, and clear empties all three so the same component can be filled again.
 */
package se.belbezo.newdb.gui.view.values;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.HorizontalLayout;

public class PuckoComponent extends JPanel
{
  private JLabel lblCount;
  private JLabel lblText;
  private JLabel lblIcon;

  public PuckoComponent()
  {
    lblCount = new JLabel();
    lblText = new JLabel();
    lblIcon = new JLabel();

    setLayout(new HorizontalLayout());
    add(lblCount);
    add(lblIcon);
    add(lblText);

    lblCount.setHorizontalTextPosition(SwingConstants.LEFT);
    lblText.setHorizontalAlignment(SwingConstants.LEFT);

    setOpaque(true);
  }

  public void setIcon(Icon icon)
  {
    lblIcon.setIcon(icon);
  }

  public void setCount(int count)
  {
    // Concatenation turns the int into decimal text, so zero shows as "0" rather than an empty
    // label; only clear blanks it.
    lblCount.setText(""+count);
  }

  public void setText(String text)
  {
    lblText.setText(text);
  }

  public void clear()
  {
    lblCount.setText("");
    lblIcon.setIcon(null);
    lblText.setText("");
  }
  
  @Override
  public void setForeground(Color fg)
  {
    // the labels do not exist yet while the superclass constructor runs
    if (lblCount!=null)
    {
      lblCount.setForeground(fg);
      lblText.setForeground(fg);
    }
  }

  @Override
  public void setBackground(Color fg)
  {
    super.setBackground(fg);
  }
}
