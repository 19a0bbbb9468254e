/*
 * Wraps a reference-editing panel in a dialog; confirm stores the panel's values and copies its
 * name and description before delegating to the base class, while cancel resets both to null.
 */
package se.belbezo.newdb.gui.components;

import javax.swing.JComponent;

import se.belbezo.facilialib.gui.component.AbstractDialog;

public class CreateReferenceDialog extends AbstractDialog {

	CreateReferencePanel panel;

	private String name;

	private String description;

	protected JComponent createView() {
		return panel.getView();
	}

	@Override
	protected void createComponents() {
		panel = new CreateReferencePanel();
	}

	@Override
	public void confirm() {
		panel.storeValues();
		name=panel.getName();
		description=panel.getDescription();
		super.confirm();
	}
	
	@Override
	public void cancel() {
		name=null;
		description=null;
	}
	
	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * Fills the panel, so it needs createComponents to have created the panel first.
	 */
	public void readValues(String name, String description) {
		this.panel.readValues(name,description);
	}
	
}
