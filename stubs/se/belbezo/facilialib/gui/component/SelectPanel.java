/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A source view and a target view side by side, with buttons between them that move the
 * selected (or all) objects of the source into the target, and take selected (or all) objects
 * out of the target.
 */
public class SelectPanel extends AbstractPanel
{
  private final ISelectionController sourceController;
  private final ISelectionController targetController;

  public SelectPanel(JComponent source, ISelectionController<?> sourceController, JComponent target,
      ISelectionController<?> targetController)
  {
    this.sourceController = sourceController;
    this.targetController = targetController;
    JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 3));
    buttons.add(button(">", "Add the selected", this::addSelected));
    buttons.add(button(">>", "Add all", this::addAll));
    buttons.add(button("<", "Remove the selected", this::removeSelected));
    buttons.add(button("<<", "Remove all", this::removeAll));

    JPanel panel = (JPanel) getView();
    GridBagConstraints c = new GridBagConstraints();
    c.gridy = 0;
    c.fill = GridBagConstraints.BOTH;
    c.weighty = 1;
    c.weightx = 1;
    panel.add(source, c);
    c.weightx = 0;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(0, 3, 0, 3);
    panel.add(buttons, c);
    c.weightx = 1;
    c.fill = GridBagConstraints.BOTH;
    c.insets = new Insets(0, 0, 0, 0);
    panel.add(target, c);
  }

  @Override
  protected JComponent createView()
  {
    return new JPanel(new GridBagLayout());
  }

  private static JButton button(String text, String toolTip, Runnable task)
  {
    JButton button = new JButton(text);
    button.setToolTipText(toolTip);
    button.addActionListener(e -> task.run());
    return button;
  }

  @SuppressWarnings("unchecked")
  private void addSelected()
  {
    if (sourceController.hasSelectedObjects())
      targetController.addObjects(sourceController.getSelectedObjects());
  }

  @SuppressWarnings("unchecked")
  private void addAll()
  {
    if (sourceController.hasObjects())
      targetController.addObjects(sourceController.getObjects());
  }

  @SuppressWarnings("unchecked")
  private void removeSelected()
  {
    if (targetController.hasSelectedObjects())
      targetController.removeObjects(targetController.getSelectedObjects());
  }

  @SuppressWarnings("unchecked")
  private void removeAll()
  {
    if (targetController.hasObjects())
      targetController.removeObjects(targetController.getObjects());
  }
}
