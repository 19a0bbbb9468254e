/*
 * Dialog for creating or editing a database instance: its definition, tags, owner and the extra
 * fields of an information panel. createView places the widgets that createComponents builds, so
 * it needs those fields set first. editValue and createValue set the mode and edited instance,
 * load or clear the fields, recheck validity and show the dialog. confirm turns the chosen tag
 * names into tags, creating any the model lacks, then updates or adds the instance and hands it to
 * the information panel.
 */
package se.belbezo.newdb.gui.editors.instances;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.gui.component.AbstractDialog;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.util.ChangeHandler;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.gui.workbench.IEditor;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseTag;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.gui.components.DatabaseInformationPanel;

public class DatabaseInstanceEditor extends AbstractDialog implements IEditor<DefaultDatabaseModel, DatabaseInstance> {
	public enum Mode {
		CREATE,
		EDIT
	};
	private Mode mode = Mode.EDIT;
	JComboBox<DatabaseDefinition> definitionCB;
	DatabaseEditTagPanel tagP;
	DatabaseInformationPanel infoP;
	/**
	 * In create mode this is replaced by the instance addInstance returns, so storeValues in
	 * confirm receives the newly added instance.
	 */
	DatabaseInstance editedObject;
	JComboBox<DatabaseUser> userCB;
	public DatabaseInstanceEditor() {
		getDialog().setSize(500, 500);
	}
	/**
	 * {@inheritDoc}
	 */
	protected JComponent createView() {
		// Column 1 holds labels and columns 3 to 5 the fields. Odd rows carry the definition,
		// tags, owner, separator and information panel, and only the last row grows.
		FormLayout layout = new FormLayout("pref, 3dlu, pref, 3dlu, pref:grow",
				"pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,pref:grow");
		CellConstraints cc = new CellConstraints();
		PanelBuilder builder = new PanelBuilder(layout);
		builder.addLabel(Labels.DEFINITION, cc.xy(1, 1));
		builder.addLabel(Labels.TAGS, cc.xy(1, 3));
		builder.addLabel("Owner", cc.xy(1, 5));
		builder.add(definitionCB, cc.xy(3, 1, "fill, top"));
		builder.add(tagP.getView(), cc.xyw(3, 3, 3, "fill, top"));
		builder.add(userCB,cc.xyw(3,5, 3,"fill, top"));
		builder.addSeparator(BelbezoLibMessages.getString("DatabaseInstanceEditor.AdditionalInformationSeparator"), //$NON-NLS-1$
				cc.xyw(1, 7, 5, "fill, fill"));
		builder.add(infoP.getView(), cc.xyw(1, 9, 5, "fill, fill"));
		return builder.getPanel();
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void createComponents() {
		ChangeHandler changeHandler = new ValidHandler();
		// Both this model and the one readValues installs are DefaultComboBoxModels, which
		// clearValues relies on when it casts the model back.
		definitionCB = ComponentFactory.createComboBox(new DefaultComboBoxModel());
		AutoCompleteDecorator.decorate(definitionCB);
		definitionCB.addItemListener(changeHandler);
		tagP = new DatabaseEditTagPanel(DefaultDatabaseModel.getModel());
		DefaultComboBoxModel<DatabaseUser> users = new DefaultComboBoxModel<DatabaseUser>();
		// The leading null entry lets the owner be left empty, and confirm then passes a null
		// owner.
		users.addElement(null);
		GUIUtil.copyInto(users,DefaultDatabaseModel.getModel().getUsers(null));
		userCB = ComponentFactory.createComboBox(users);
		infoP = new DatabaseInformationPanel();
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void confirm() {
		// The update branch needs both EDIT mode and an id other than -1, so an edited instance
		// whose id is -1 is added as a new one instead.
		int id = -1;
		if (mode == Mode.EDIT) {
			id = editedObject.getId();
		}
		DatabaseDefinition definition = (DatabaseDefinition) definitionCB.getSelectedItem();
		try {
			List<DatabaseTag> tags = new ArrayList<DatabaseTag>();
			// Each selected name is looked up in the model and created there when missing, so a
			// name typed for the first time becomes a new tag before the instance is saved.
			for (String tagName : tagP.getSelectedItems()) {
				DatabaseTag tag = DefaultDatabaseModel.getModel().getTag(tagName);
				if (tag == null) {
					tag = DefaultDatabaseModel.getModel().createTag(tagName);
				}
				tags.add(tag);
			}
			DatabaseUser owner = (DatabaseUser) userCB.getSelectedItem();
			if (mode == Mode.EDIT && id != -1) {
				DefaultDatabaseModel.getModel().updateInstance(editedObject, tags,owner);
			} else {
				editedObject = DefaultDatabaseModel.getModel().addInstance(definition, tags, owner);
			}
			infoP.storeValues(editedObject);
			// Reached only when every model call succeeded; a DatabaseException is shown by
			// Dialogs.exception instead.
			super.confirm();
		} catch (DatabaseException e) {
			Dialogs.exception(e);
		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cancel() {
		super.cancel();
	}
	/**
	 * {@inheritDoc}
	 */
	public void editValue(DefaultDatabaseModel parent, DatabaseInstance value) {
		mode = Mode.EDIT;
		editedObject = value;
		setTitle(BelbezoLibMessages.getString("DatabaseInstanceEditor.EditTagDialogTitle") + value.getDefinition().getName());//$NON-NLS-1$
		try {
			readValues();
			checkValid();
			showDialog();
		} catch (DatabaseException e) {
			Dialogs.exception(e);
		}
	}
	private void readValues() throws DatabaseException {
		DefaultComboBoxModel<DatabaseDefinition> parameterModel = new DefaultComboBoxModel<DatabaseDefinition>();
		// The definition box holds just the instance's definition and is disabled, so it can't
		// change while editing. Adding the first element to an empty DefaultComboBoxModel selects
		// it, which lets checkValid enable OK.
		parameterModel.addElement(editedObject.getDefinition());
		definitionCB.setModel(parameterModel);
		definitionCB.setEnabled(false);
		// init clears the selection left from an earlier use before the instance's own tags are
		// added.
		tagP.init();
		if (editedObject.getTags() != null) {
			for (DatabaseTag tag : editedObject.getTags()) {
				tagP.addItem(tag.getName());
			}
		}
		userCB.setSelectedItem(editedObject.getOwner());
		infoP.readValues(editedObject);
	}
	/**
	 * {@inheritDoc}
	 */
	public void createValue(DefaultDatabaseModel parent, DatabaseInstance value) {
		mode = Mode.CREATE;
		editedObject = value;
		setTitle(BelbezoLibMessages.getString("DatabaseInstanceEditor.CreateInstanceDialogTitle"));//$NON-NLS-1$
		clearValues();
		definitionCB.setEnabled(true);
		checkValid();
		showDialog();
	}
	private void clearValues() {
		DefaultComboBoxModel<DatabaseDefinition> parameterModel = (DefaultComboBoxModel) definitionCB.getModel();
		parameterModel.removeAllElements();
		GUIUtil.copyInto(parameterModel, DefaultDatabaseModel.getModel().getDefinitions());
		tagP.init();
		userCB.setSelectedItem(DefaultDatabaseModel.getModel().getCurrentUser());
		try {
			// A failure here is only printed, so the create dialog still opens.
			infoP.readValues(null);
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
	}
	private class ValidHandler implements ChangeHandler {
		/**
		 * {@inheritDoc}
		 */
		public void changeOccured() {
			checkValid();
		}
	}
	private void checkValid() {
		boolean ok = definitionCB.getSelectedItem() != null;
		setOkEnabled(ok);
	}
}
