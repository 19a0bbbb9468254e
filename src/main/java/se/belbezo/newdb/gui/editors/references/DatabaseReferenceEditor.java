/*
 * Dialog for creating or editing one named reference with a description inside a database model.
 * editValue or createValue records the mode, the target reference and the model, fills the panel
 * from the target and shows the dialog. Every document change in the panel runs ValidHandler,
 * which checks that the name is non-empty and unique, shows any message in the warning label and
 * toggles OK. On confirm, the panel's values go either to the model's update call or its create
 * call, depending on the mode.
 */
package se.belbezo.newdb.gui.editors.references;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;

import se.belbezo.facilialib.domain.validation.Severity;
import se.belbezo.facilialib.domain.validation.SimpleValidationMessage;
import se.belbezo.facilialib.domain.validation.ValidationResult;
import se.belbezo.facilialib.gui.component.AbstractDialog;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.util.ChangeHandler;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.gui.workbench.IEditor;
import se.belbezo.facilialib.resources.Errors;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.newdb.domain.DatabaseReference;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.gui.components.CreateReferencePanel;

public class DatabaseReferenceEditor extends AbstractDialog implements
		IEditor<DefaultDatabaseModel, DatabaseReference> {

	static public enum Mode {
		CREATE, EDIT
	};

	/**
	 * Set by whichever of editValue or createValue ran last; it decides both the uniqueness rule
	 * in ValidHandler and which model call confirm makes.
	 */
	Mode mode = Mode.EDIT;

	DatabaseReference editedObject;
	CreateReferencePanel panel;
	JLabel nameWarningL;
	/**
	 * Assigned only by editValue and createValue; ValidHandler and confirm both dereference it, so
	 * one of those must run before the panel's text changes.
	 */
	private DefaultDatabaseModel databaseModel;

	public DatabaseReferenceEditor() {
		getDialog().setSize(600, 400);
	}

	@Override
	protected void createActions() {
	}

	@Override
	protected JComponent createView() {
		CellConstraints cc = new CellConstraints();
		// One growing column; the reference panel fills row 1 and the warning label sits in row 3,
		// below a 3dlu gap.
		FormLayout layout = new FormLayout("0dlu:grow", "0dlu:grow,3dlu,pref");
		PanelBuilder builder = new PanelBuilder(layout);
		builder.add(panel.getView(), cc.xy(1, 1, "fill, top"));
		builder.add(this.nameWarningL, cc.xy(1, 3, "fill, bottom"));
		return builder.getPanel();
	}

	@Override
	protected void createComponents() {
		this.panel = new CreateReferencePanel();
		this.nameWarningL = ComponentFactory.createLabel();

		// Add listeners
		this.panel.addDocumentListener(new ValidHandler());
	}

	@Override
	public void confirm() {
		this.panel.storeValues();
		String name = this.panel.getName();
		String description = this.panel.getDescription();
		try {
			if (this.mode == Mode.EDIT) {
				// In edit mode the existing object is passed in to be changed; in create mode
				// editedObject only supplied the initial field values.
				this.databaseModel.updateReference(this.editedObject, name, description);
			} else {
				this.databaseModel.createReference(name, description);
			}
			// Reached only when the model call returns normally; an exception is printed and this
			// step is skipped.
			super.confirm();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancel() {

		super.cancel();
	}

	public void editValue(DefaultDatabaseModel parent, DatabaseReference value) {
		this.mode = Mode.EDIT;
		this.editedObject = value;
		this.databaseModel = parent;
		// The title ends with the reference's name as it was before editing.
		this.setTitle(BelbezoLibMessages
				.getString("DatabaseReferenceEditor.EditReferenceDialogTitle") + value.getName());

		readValues();

		showDialog();
	}

	public void createValue(DefaultDatabaseModel parent, DatabaseReference value) {
		this.mode = Mode.CREATE;
		this.editedObject = value;
		this.databaseModel = parent;
		this.setTitle(BelbezoLibMessages
				.getString("DatabaseReferenceEditor.CreateReferenceDialogTitle"));

		readValues();
		// OK starts disabled in create mode until the first document change runs ValidHandler;
		// edit mode leaves it as it is.
		this.setOkEnabled(false);
		showDialog();
	}

	private void readValues() {
		this.panel.readValues(this.editedObject.getName(), this.editedObject.getDescription());
	}

	/**
	 * Verifies whether the entered values are valid or not.
	 */
	private class ValidHandler implements ChangeHandler {

		/**
		 * Example: in CREATE mode, a name for which getReference returns any reference gives an
		 * ID_X_EXISTS error. In EDIT mode, keeping the edited reference's own name returns that
		 * same object, which is compared by identity, so no error.
		 */
		public void changeOccured() {
			boolean ok = true;
			String errorMessage = "";
			Icon errorIcon = null;

			String name = DatabaseReferenceEditor.this.panel.getName();
			ValidationResult result = new ValidationResult();

			if (StringUtil.isEmpty(name)) {
				result.add(new SimpleValidationMessage(Errors.NAME_EMPTY, Severity.ERROR));
			} else {

				DatabaseReference ref = DatabaseReferenceEditor.this.databaseModel
						.getReference(name);
				boolean exists = false;
				if (DatabaseReferenceEditor.this.mode == Mode.CREATE) {
					// When creating, the name must not already be used by
					// another reference
					if (ref != null) {
						exists = true;
					}
				} else {
					// When editing, the name must not be used by a reference
					// other than the one being edited
					if (ref != null && ref != DatabaseReferenceEditor.this.editedObject) {
						exists = true;
					}
				}

				if (exists) {
					result.add(new SimpleValidationMessage(String.format(Errors.ID_X_EXISTS, name),
							Severity.ERROR));
				}
			}

			// An empty result clears the label text, and the label's icon follows the result's
			// overall severity.
			errorMessage = result.isEmpty() ? "" : result.getMessagesText();

			errorIcon = GUIUtil.getIcon(result.getSeverity());

			DatabaseReferenceEditor.this.nameWarningL.setText(errorMessage);
			DatabaseReferenceEditor.this.nameWarningL.setIcon(errorIcon);
			// OK is enabled whenever no ERROR message was added.
			ok = !result.hasErrors();

			DatabaseReferenceEditor.this.setOkEnabled(ok);
		}

	}

}
