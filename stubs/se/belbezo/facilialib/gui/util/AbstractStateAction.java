/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.util;

import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.DefaultButtonModel;
import javax.swing.JToggleButton;

import se.belbezo.facilialib.gui.workbench.ActionRepository;

/**
 * An action with an on/off state (Action.SELECTED_KEY), which toggle buttons and check box menu
 * items made from it show and change. Each time the user switches it, actionSelected or
 * actionUnselected is called.
 */
public abstract class AbstractStateAction extends AbstractAction
{
  public AbstractStateAction(String key)
  {
    putValue(SELECTED_KEY, Boolean.FALSE);
    ActionRepository.decorate(this, key);
  }

  public boolean isSelected()
  {
    return Boolean.TRUE.equals(getValue(SELECTED_KEY));
  }

  public void setSelected(boolean selected)
  {
    putValue(SELECTED_KEY, selected);
  }

  /**
   * A toggle button or check box menu item made from this action has already changed its own
   * state (and this action's SELECTED_KEY) when it calls here; any other source, such as a plain
   * button, toggles the state.
   */
  public void actionPerformed(ActionEvent e)
  {
    boolean toggled = e.getSource() instanceof AbstractButton
        && ((AbstractButton) e.getSource()).getModel() instanceof JToggleButton.ToggleButtonModel;
    boolean selected = toggled ? ((AbstractButton) e.getSource()).isSelected() : !isSelected();
    setSelected(selected);
    ItemSelectable source = e.getSource() instanceof ItemSelectable ? (ItemSelectable) e.getSource()
        : new DefaultButtonModel();
    ItemEvent event = new ItemEvent(source, ItemEvent.ITEM_STATE_CHANGED, this,
        selected ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
    if (selected)
    {
      actionSelected(event);
    }
    else
    {
      actionUnselected(event);
    }
  }

  public void actionSelected(ItemEvent e)
  {
  }

  public void actionUnselected(ItemEvent e)
  {
  }
}
