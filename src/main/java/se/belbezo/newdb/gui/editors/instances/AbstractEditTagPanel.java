package se.belbezo.newdb.gui.editors.instances;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ComboBoxEditor;
import javax.swing.JTextField;

import se.belbezo.newdb.gui.components.AbstractItemPanel;

/**
 * Tag entry panel whose combo box is editable, so tags can be typed as well as picked from the
 * list.
 */
public class AbstractEditTagPanel extends AbstractItemPanel<String> {
	public AbstractEditTagPanel() {
		super("               ");
		getComboBox().setEditable(true);
		ComboBoxEditor editor = getComboBox().getEditor();
		// Enter in the editor adds the typed text as a selected item and clears the field so the
		// next tag can be typed.
		editor.addActionListener(new ActionListener() {

			/**
			 * {@inheritDoc}
			 */
			public void actionPerformed(ActionEvent e) {
				addItem(e.getActionCommand());
				JTextField editorTF = (JTextField) e.getSource();
				editorTF.setText("");
			}
		});
		editor.getEditorComponent().addFocusListener(new FocusListener() {
			/**
			 * {@inheritDoc}
			 */
			public void focusGained(FocusEvent e) {
			}
			/**
			 * {@inheritDoc}
			 */
			public void focusLost(FocusEvent e) {
				// Losing focus also commits the typed text, so a tag typed without pressing Enter
				// is still added.
				JTextField editorTF = (JTextField) e.getSource();
				addItem(editorTF.getText());
				editorTF.setText("");
			}
		});
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void notifyDataChanged() {
	}
	/**
	 * Removes every selected item so the panel starts empty before an editor loads its values.
	 */
	public void init() {
		for (String item : getSelectedItems()) {
			removeItem(item);
		}
		// The box itself starts empty too: a tag the model selected on its own would otherwise be
		// added when the box loses focus.
		configure();
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void refreshModel() {
	}
}
