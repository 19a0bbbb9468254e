/*
 * Dialog that creates a new index list or edits an existing one in the shared
 * DefaultDatabaseModel. editValue or createValue sets the mode and editedObject, loads the combos
 * and the table through readValues, then shows the dialog. The type and parent combos push their
 * selections into the DatabaseIndexListTableModel through setType and setParent. Names typed into
 * the new-index field are appended as unsaved rows. On OK, confirm stores those new indices first
 * and then updates or adds the list, with the mode deciding which validation applies and which
 * controls may change.
 */
package se.belbezo.newdb.gui.editors.indexlists;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXList;
import org.jdesktop.swingx.JXTable;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.domain.validation.ValidationResult;
import se.belbezo.facilialib.gui.component.AbstractDialog;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.util.ChangeHandler;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.gui.workbench.IEditor;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.newdb.domain.DatabaseIndex;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseIndexList.IndexListType;
import se.belbezo.newdb.domain.DefaultDatabaseModel;

/**
 * 
 * Editor for index lists.
 * 
 * 
 */
public class DatabaseDependencyEditor extends AbstractDialog implements
        IEditor<DefaultDatabaseModel, DatabaseIndexList> {
    /**
     * EDIT is the default; only createValue switches to CREATE, which enables name entry and name
     * validation.
     */
    public enum Mode {
        CREATE, EDIT,
    }

    /**
     * Key for the action shared by the add button and the Enter key in the new-index field.
     */
    private static final String ACTION_ADD_INDEX = "add-index";
    private Mode mode = Mode.EDIT;
    JTextField nameTF;
    JTextField newIndexTF;
    JXTable indicesL;
    JXList subSetIndicesL;
    JComboBox parentCB;
    JComboBox typeCB;
    /**
     * The list given to editValue or createValue; readValues loads the controls from it, and in
     * EDIT mode confirm passes it to updateIndexList.
     */
    DatabaseIndexList editedObject;
    private DefaultComboBoxModel parentComboBoxModel;
    private DatabaseIndexListTableModel indicesModel;
    private JLabel nameWarningL;

    public DatabaseDependencyEditor() {
        getDialog().setSize(600, 400);

    }

    @Override
    protected void createActions() {
        // Must run before createComponents and createView, which look this action up by its key
        // and would get null otherwise.
        getActionMap().put(ACTION_ADD_INDEX, new AddIndexAction());
    }

    @Override
    protected JComponent createView() {
        CellConstraints cc = new CellConstraints();
        // Columns hold a label, a field, a warning or button, then a growing filler; the last row
        // grows so the indices table takes the spare height.
        FormLayout layout = new FormLayout(
                "pref, 3dlu, pref, 3dlu,pref,0dlu:grow",
                "pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,0dlu:grow");
        PanelBuilder builder = new PanelBuilder(layout);
        builder.addLabel(Labels.NAME, cc.xy(1, 1));
        builder.add(nameTF, cc.xy(3, 1, "fill, top"));
        builder.add(nameWarningL, cc.xy(5, 1, "f,f"));
        builder.addLabel(Labels.TYPE, cc.xy(1, 3));
        builder.add(typeCB, cc.xy(3, 3));
        builder.addLabel(Labels.PARENT, cc.xy(1, 5));
        builder.add(parentCB, cc.xy(3, 5));
        builder.addSeparator(Labels.INDICES, cc.xyw(1, 7, 6, "f,f"));
        builder.addLabel(BelbezoLibMessages
                .getString("DatabaseDependencyEditor.NewIndexLabel"), cc.xy(1, 9));
        builder.add(newIndexTF, cc.xy(3, 9, "fill,top"));
        builder.add(ComponentFactory.createButton(getActionMap().get(
                ACTION_ADD_INDEX)), cc.xy(5, 9, "fill,top"));
        builder.add(ComponentFactory.createScrollPane(indicesL), cc.xyw(1,11,6,
                "fill, fill"));
        return builder.getPanel();

    }

    @Override
    protected void createComponents() {

        // One handler for the name field re-validates on every document change and toggles OK.
        ChangeHandler changeHandler = new ValidHandler();
        nameTF = ComponentFactory.createTextField(15);
        nameTF.getDocument().addDocumentListener(changeHandler);
        nameWarningL = ComponentFactory.createLabel();
        newIndexTF = ComponentFactory.createTextField(15);
        newIndexTF.getDocument().addDocumentListener(
                new ValidIndexNameHandler());
        // Enter in the field fires the add action even while it is disabled, because a plain
        // action listener ignores the enabled state; AddIndexAction checks isEnabled itself.
        newIndexTF.addActionListener(getActionMap().get(ACTION_ADD_INDEX));
        indicesModel = new DatabaseIndexListTableModel();
        indicesL = ComponentFactory.createTable(indicesModel);
        // Sorting changes only the view; confirm saves the rows in model order.
        indicesL.setAutoCreateRowSorter(true);
        parentComboBoxModel = new DefaultComboBoxModel<DatabaseIndexList>();
        parentCB = ComponentFactory.createComboBox(parentComboBoxModel);
        parentCB.addItemListener(new ParentHandler());
        // Starts disabled; setType enables it once a type other than NONE is chosen.
        parentCB.setEnabled(false);
        typeCB = ComponentFactory.createComboBox(IndexListType.values());
        typeCB.addItemListener(new TypeHandler());

    }

    @Override
    public void confirm() {
        // Read up front but used only in CREATE mode, as the new list's name.
        String name = nameTF.getText();
        try {
            List<DatabaseIndex> indicesToAdd = new ArrayList<DatabaseIndex>();
            List<DatabaseIndex> indices = indicesModel.getIndices();
            for (int i = 0; i < indices.size(); i++) {
                DatabaseIndex index = indices.get(i);
                // An id of -1 marks an index typed into this dialog (see AddIndexAction); it is
                // created in the database model first so that the list saved below refers only to
                // stored indices, in table order. The created index takes the typed one's row, so
                // OK after a failed save does not create it again.
                if (index.getId() == -1) {
                    indices.set(i, DefaultDatabaseModel.getModel().createIndex(index.getName()));
                    indicesToAdd.add(indices.get(i));
                } else {
                    indicesToAdd.add(index);
                }
            }
            // EDIT replaces only the edited list's indices; name, type and parent stay as they are
            // because their controls are disabled in this mode.
            if (mode == Mode.EDIT) {

                DefaultDatabaseModel.getModel().updateIndexList(editedObject,
                        indicesToAdd);

            } else {
                // In CREATE the parent is whatever the parent combo shows, which setType clears to
                // null when the type is NONE.
                IndexListType type = (IndexListType) typeCB.getSelectedItem();
                DatabaseIndexList parent = (DatabaseIndexList) parentCB
                        .getSelectedItem();
                DefaultDatabaseModel.getModel().addIndexList(name, type, parent,
                        null, indicesToAdd);
            }
            // Reached only when every store call succeeded; on DatabaseException the error is
            // shown and the dialog stays open for another try.
            super.confirm();
        } catch (DatabaseException e) {
            Dialogs.exception(e);
        }
    }

    @Override
    public void cancel() {

        super.cancel();
    }

    public void editValue(DefaultDatabaseModel parent, DatabaseIndexList value) {
        mode = Mode.EDIT;
        editedObject = value;
        // The list's name is appended directly to the localized title text.
        setTitle(BelbezoLibMessages.getString("DatabaseDependencyEditor.EditDependencyDialogTitle") + value.getName());
        readValues();
        showDialog();

    }

    public void createValue(DefaultDatabaseModel parent, DatabaseIndexList value) {
        mode = Mode.CREATE;
        editedObject = value;
        setTitle(BelbezoLibMessages.getString("DatabaseDependencyEditor.CreateDependencyDialogTitle"));
        readValues();
        // OK starts disabled until the name validator accepts a typed name.
        setOkEnabled(false);
        showDialog();
    }

    /**
     * Resets every control from editedObject and the model, so callers set mode and editedObject
     * first.
     */
    private void readValues() {
        // set before selecting type, otherwise lists will be reset in
        // setSelectedItem
        parentComboBoxModel.removeAllElements();
        for (DatabaseIndexList list : DefaultDatabaseModel.getModel()
                .getIndexLists()) {
            // Only top-level lists, those without a parent, are offered as parents.
            if (list.getParent() == null) {
                parentComboBoxModel.addElement(list);
            }
        }
        newIndexTF.setText("");
        if (mode == Mode.EDIT) {
            nameTF.setText(editedObject.getName());
            // can't change name
            nameTF.setEnabled(false);
            parentComboBoxModel.setSelectedItem(editedObject.getParent());
            // After the type: its item event runs setType, which enables the parent combo.
            typeCB.setSelectedItem(editedObject.getType());
            parentCB.setEnabled(false);
            typeCB.setEnabled(false);
        } else {
            nameTF.setText("");
            nameTF.setEnabled(true);
            // Choosing a type is offered only when at least one index list exists to act as a
            // parent.
            boolean parentsAvailable = DefaultDatabaseModel.getModel()
                    .getIndexLists().size() > 0;
            typeCB.setEnabled(parentsAvailable);
            typeCB.setSelectedIndex(0);
            // setSelectedIndex above may have run setType and enabled the parent combo, so it is
            // disabled and cleared again here.
            parentCB.setEnabled(false);
            parentCB.setSelectedItem(null);
        }
        // Runs last, so the table model's type, parent and indices come from editedObject rather
        // than from the combo events fired above; a null list gives type NONE and an empty table.
        indicesModel.setIndexList(editedObject);
    }

    /**
     * Runs on each new type selection and keeps the table, the parent combo and the new-index
     * field in line with the type.
     */
    private void setType(IndexListType type) {
        indicesModel.setType(type);
        if (type == IndexListType.NONE) {
            parentCB.setSelectedItem(null);
            parentCB.setEnabled(false);
        } else if (parentCB.getSelectedItem() == null) {
            // A type other than NONE needs a parent, so the first top-level list is preselected;
            // this relies on the combo holding at least one entry.
            parentCB.setSelectedIndex(0);
            parentCB.setEnabled(true);
        } else {
            parentCB.setEnabled(true);
        }

        // A subset's rows come from the parent's indices, so typing new names is blocked and any
        // half-typed name is dropped.
        if (type == IndexListType.SUBSET) {
            newIndexTF.setText("");
            newIndexTF.setEnabled(false);
        } else {
            newIndexTF.setEnabled(true);
        }
    }

    private void setParent(DatabaseIndexList parent) {
        // Reached from ParentHandler; for a subset, a different parent empties the picked indices
        // in the table model.
        indicesModel.setParent(parent);

    }

    private class ValidHandler implements ChangeHandler {

        public void changeOccured() {
            // In EDIT mode the name is fixed, so OK stays enabled and any earlier warning is
            // cleared.
            boolean ok = true;
            String errorMessage = "";
            Icon errorIcon = null;
            String name = nameTF.getText();
            if (mode == Mode.CREATE) {
                ValidationResult result = DefaultDatabaseModel.getModel()
                        .validateIndexListName(name);
                errorMessage = result.isEmpty() ? "" : result.getMessagesText();
                errorIcon = GUIUtil.getIcon(result.getSeverity());
                ok = !result.hasErrors();
            }

            nameWarningL.setText(errorMessage);
            nameWarningL.setIcon(errorIcon);

            setOkEnabled(ok);

        }

    }

    private class ListSelectionHandler implements ChangeHandler {

        public void changeOccured() {
        }

    }

    private class TypeHandler implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            // Only SELECTED events act; the combo also fires DESELECTED for the old item, which
            // would otherwise apply the same change twice.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                IndexListType type = (IndexListType) typeCB.getSelectedItem();
                setType(type);
            }
        }
    }

    private class ParentHandler implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                setParent((DatabaseIndexList) parentCB.getSelectedItem());
            }
        }
    }

    private class ValidIndexNameHandler implements ChangeHandler {

        public void changeOccured() {
            String text = newIndexTF.getText().trim();
            // Allows adding only a non-blank name that no row already shows, matched by text form;
            // for example "  ab " is checked as "ab".
            boolean ok = text.length() > 0 && !indicesModel.contains(text);
            getActionMap().get(ACTION_ADD_INDEX).setEnabled(ok);

        }

    }

    private class AddIndexAction extends AbstractAction {

        public AddIndexAction() {
            super(BelbezoLibMessages.getString("DatabaseDependencyEditor.AddIndexButton"));
            // Disabled until the new-index field holds a valid name.
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e) {
            if (isEnabled()) {
                String name = newIndexTF.getText().trim();
                // Id -1 marks the index as not yet stored, so confirm creates it in the model; the
                // other two fields are left null.
                DatabaseIndex index = new DatabaseIndex(-1, name, null, null);
                indicesModel.add(index);
                newIndexTF.setText("");
            }
        }
    }
}
