/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component;

import javax.swing.JComboBox;

/**
 * The program's combo box.
 */
public class BelbezoComboBox<E> extends JComboBox<E>
{
}
