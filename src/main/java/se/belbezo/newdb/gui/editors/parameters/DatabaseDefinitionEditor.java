/*
 * Dialog for creating or editing a parameter definition: name, full name, unit, up to two
 * index-list dependencies, category, symbol and description. editValue and createValue reload the
 * unit, category and dependency choices from the shared DefaultDatabaseModel, fill or clear the
 * fields and show the dialog. The two dependency boxes are rebuilt by initDependencies on every
 * item change so that neither offers the list the other has selected, and the silent flag stops
 * nested rebuilds. confirm maps the chosen unit and category to model objects, creating them when
 * missing, then updates or adds the definition.
 */
package se.belbezo.newdb.gui.editors.parameters;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.domain.common.CategoryFactory;
import se.belbezo.facilialib.domain.common.DefaultSymbol;
import se.belbezo.facilialib.domain.common.ISymbol;
import se.belbezo.facilialib.domain.common.UnitFactory;
import se.belbezo.facilialib.domain.validation.ValidationResult;
import se.belbezo.facilialib.gui.component.AbstractDialog;
import se.belbezo.facilialib.gui.component.CategoryComboBox;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.component.SymbolButton;
import se.belbezo.facilialib.gui.component.UnitComboBox;
import se.belbezo.facilialib.gui.util.ChangeHandler;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.gui.workbench.IEditor;
import se.belbezo.newdb.domain.DatabaseCategory;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseUnit;
import se.belbezo.newdb.domain.DefaultDatabaseModel;

/** Editor for creating and editing parameter definitions */

public class DatabaseDefinitionEditor extends AbstractDialog implements IEditor<DefaultDatabaseModel, DatabaseDefinition> {
	/**
	 * One renderer instance is shared by both dependency boxes.
	 */
	private DefaultListCellRenderer indexListBoxRenderer;
	public class IndexListBoxRenderer extends DefaultListCellRenderer {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// The null entry, meaning no dependency, gets two spaces instead of the empty text the
			// default renderer sets for null.
			if (value == null) {
				c.setText("  ");
			}
			return c;
		}
	};
	public enum Mode {
		CREATE,
		EDIT
	};
	private Mode mode = Mode.EDIT;
	JTextField nameTF;
	JLabel nameWarningL;
	JTextField fullNameTF;
	UnitComboBox unitCB;
	JComboBox firstDependencyCB;
	JComboBox secondDependencyCB;
	CategoryComboBox categoryCB;
	JTextArea commentTA;
	JTextField authorTF;
	JTextField urlTF;
	SymbolButton symbolB;
	DatabaseDefinition editedObject;
	/**
	 * True while initDependencies is rebuilding the dependency boxes.
	 */
	boolean silent;
	public DatabaseDefinitionEditor() {
		getDialog().setSize(700, 400);
	}
	/**
	 * {@inheritDoc}
	 */
	protected JComponent createView() {
		// A small two-column panel puts the dependency boxes side by side, and it fills row 7 of
		// the main form built next.
		FormLayout layout = new FormLayout("pref, 3dlu, pref", "pref");
		PanelBuilder builder = new PanelBuilder(layout);
		CellConstraints cc = new CellConstraints();
		builder.add(firstDependencyCB, cc.xy(1, 1));
		builder.add(secondDependencyCB, cc.xy(3, 1));
		JPanel dependencyP = builder.getPanel();
		// Odd rows 1 to 13 hold the fields in label order. Column 5 carries the name warning, and
		// only the description row grows.
		layout = new FormLayout("pref, 3dlu, pref, 3dlu, pref:grow",
				"pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,pref:grow");
		builder = new PanelBuilder(layout);
		builder.addLabel(Labels.NAME, cc.xy(1, 1));
		builder.addLabel(Labels.FULL_NAME, cc.xy(1, 3));
		builder.addLabel(Labels.UNIT, cc.xy(1, 5));
		builder.addLabel(Labels.DEPENDENCIES, cc.xy(1, 7));
		builder.addLabel(Labels.CATEGORY, cc.xy(1, 9));
		builder.addLabel(Labels.SYMBOL, cc.xy(1, 11));
		builder.addLabel(Labels.DESCRIPTION, cc.xy(1, 13, "l,t"));
		builder.add(nameTF, cc.xy(3, 1, "fill, top"));
		builder.add(nameWarningL, cc.xy(5, 1, "f,f"));
		builder.add(fullNameTF, cc.xyw(3, 3, 3, "fill, top"));
		builder.add(unitCB, cc.xy(3, 5, "fill, top"));
		builder.add(dependencyP, cc.xyw(3, 7, 3, "fill, top"));
		builder.add(categoryCB, cc.xy(3, 9, "fill, top"));
		builder.add(symbolB, cc.xy(3, 11, "fill, fill"));
		builder.add(ComponentFactory.createScrollPane(commentTA), cc.xyw(3, 13, 3, "fill,fill"));
		return builder.getPanel();
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void createComponents() {
		ChangeHandler changeHandler = new ValidHandler();
		nameTF = ComponentFactory.createTextField(10);
		// Every edit of the name reruns ValidHandler, which checks the name and refreshes the
		// symbol preview.
		nameTF.getDocument().addDocumentListener(changeHandler);
		nameWarningL = ComponentFactory.createLabel();
		fullNameTF = ComponentFactory.createTextField(30);
		categoryCB = new CategoryComboBox();
		unitCB = new UnitComboBox();
		commentTA = ComponentFactory.createTextArea();
		ItemListener dependencyHandler = new DependencyHandler();
		firstDependencyCB = ComponentFactory.createComboBox(new DefaultComboBoxModel());
		// Both boxes share one DependencyHandler, so a change in either rebuilds both.
		firstDependencyCB.addItemListener(dependencyHandler);
		indexListBoxRenderer = new IndexListBoxRenderer();
		firstDependencyCB.setRenderer(indexListBoxRenderer);
		secondDependencyCB = ComponentFactory.createComboBox(new DefaultComboBoxModel());
		secondDependencyCB.addItemListener(dependencyHandler);
		secondDependencyCB.setRenderer(indexListBoxRenderer);
		authorTF = ComponentFactory.createTextField(20);
		authorTF.setEnabled(false);
		urlTF = ComponentFactory.createTextField(20);
		symbolB = new SymbolButton();

		// Fills both dependency boxes with the model's index lists as soon as the boxes exist.
		initDependencies();
	}
	/**
	 * Returns zero, one or two index lists, with the first box before the second; boxes with
	 * nothing selected are skipped.
	 */
	private List<DatabaseIndexList> getDependencies() {
		List<DatabaseIndexList> deps = new ArrayList<DatabaseIndexList>();
		if (firstDependencyCB.getSelectedItem() != null) {
			deps.add((DatabaseIndexList) firstDependencyCB.getSelectedItem());
		}
		if (secondDependencyCB.getSelectedItem() != null) {
			deps.add((DatabaseIndexList) secondDependencyCB.getSelectedItem());
		}
		return deps;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void confirm() {
		int id = 1;
		if (mode == Mode.EDIT) {
			id = editedObject.getId();
		}
		try {
			DatabaseUnit unit = null;
			String unitText = null;
			// When no unit is chosen, the empty name is used. The name is looked up in the model,
			// and a unit with that name is created when none exists.
			if (unitCB.getUnit() != null) {
				unitText = unitCB.getUnit().toString();
			} else {
				unitText = "";
			}
			unit = DefaultDatabaseModel.getModel().getUnit(unitText);
			if (unit == null) {
				unit = DefaultDatabaseModel.getModel().createUnit(unitText);
			}
			DatabaseCategory cat = null;
			String catText = null;
			// Category follows the same lookup-or-create rule and is created with an empty second
			// argument.
			if (categoryCB.getCategory() != null) {
				catText = categoryCB.getCategory().toString();
			} else {
				catText = "";
			}
			cat = DefaultDatabaseModel.getModel().getCategory(catText);
			if (cat == null) {
				cat = DefaultDatabaseModel.getModel().createCategory(catText, "");
			}
			String author = null;
			if (mode == Mode.EDIT) {
				// Edit mode updates the existing definition in place; create mode adds a new one
				// from the same fields.
				DefaultDatabaseModel.getModel().updateDefinition(editedObject, nameTF.getText(), fullNameTF.getText(),
						commentTA.getText(), author, cat, unit, symbolB.getSymbol(), getDependencies());
			} else {
				DefaultDatabaseModel.getModel().addDefinition(nameTF.getText(), fullNameTF.getText(),
						commentTA.getText(), unit, symbolB.getSymbol(), getDependencies(), null, cat, null);
			}
			// Runs only when no DatabaseException was thrown; otherwise the error is shown by
			// Dialogs.exception.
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
	public void editValue(DefaultDatabaseModel parent, DatabaseDefinition value) {
		mode = Mode.EDIT;
		editedObject = value;
		setTitle(Labels.EDIT);
		// The name can't be changed when editing, and ValidHandler only checks names in create
		// mode.
		nameTF.setEnabled(false);
		unitCB.setEnabled(true);
		// These selections are read back by initDependencies below, which rebuilds both models
		// around them. A call that changes a box's selection also fires DependencyHandler, which
		// rebuilds at once.
		firstDependencyCB.setSelectedItem(value.getIndexList(0));
		secondDependencyCB.setSelectedItem(value.getIndexList(1));
		// Unit, category and dependency choices are reloaded from the model on every edit, so
		// entries created by earlier confirms appear.
		initCategories();
		initUnits();
		initDependencies();
		readValues();
		showDialog();
	}
	private void readValues() {
		nameTF.setText(editedObject.getName());
		fullNameTF.setText(editedObject.getFullName());
		// Unlike the category below, the unit is read without a null check, so the edited
		// definition must have one.
		unitCB.setUnit(UnitFactory.getUnit(editedObject.getUnit().getName()));
		commentTA.setText(editedObject.getDescription());
		categoryCB.setCategory(CategoryFactory.createCategory(editedObject.getCategory() != null ? editedObject
				.getCategory().getName() : null));
		DatabaseIndexList first = editedObject.getIndexList(0);
		DatabaseIndexList second = editedObject.getIndexList(1);
		firstDependencyCB.setSelectedItem(first);
		secondDependencyCB.setSelectedItem(second);
		authorTF.setText(editedObject.getAuthor());
		urlTF.setText(editedObject.getUrl());
		symbolB.setSymbol(editedObject.getSymbol());
	}
	/**
	 * Each model unit is turned by name into the unit type UnitComboBox works with. confirm goes
	 * back through toString and the model's getUnit.
	 */
	private void initUnits() {
		DefaultComboBoxModel unitModel = new DefaultComboBoxModel();
		ArrayList<DatabaseUnit> allUnits = new ArrayList<DatabaseUnit>(DefaultDatabaseModel.getModel().getUnits());
		for (DatabaseUnit u : allUnits) {
			unitModel.addElement(UnitFactory.getUnit(u.getName()));
		}
		unitCB.setModel(unitModel);
	}
	private void initCategories() {
		DefaultComboBoxModel categoryModel = new DefaultComboBoxModel();
		ArrayList<DatabaseCategory> allCats = new ArrayList<DatabaseCategory>(DefaultDatabaseModel.getModel()
				.getCategories());
		for (DatabaseCategory cat : allCats) {
			categoryModel.addElement(CategoryFactory.createCategory(cat.getName()));
		}
		categoryCB.setModel(categoryModel);
	}
	/**
	 * Rebuilds both dependency models so neither offers the list selected in the other. For
	 * example, with lists A, B and C, first A and second B, the first box gets null, A, C with A
	 * selected, and the second gets null, B, C with B selected.
	 */
	private void initDependencies() {
		// Setting selections and models may fire item events that re-enter this method through
		// DependencyHandler, and the flag makes those nested calls do nothing.
		if (!silent) {
			silent = true;
			// save the old values
			Object first = firstDependencyCB.getSelectedItem();
			Object second = secondDependencyCB.getSelectedItem();
			// if only the second is set, move it to the first
			if (first == null && second != null) {
				first = second;
				second = null;
			}
			// create first model
			DefaultComboBoxModel firstModel = new DefaultComboBoxModel();
			firstModel.addElement(null);
			List<DatabaseIndexList> allDeps = new ArrayList<DatabaseIndexList>(DefaultDatabaseModel.getModel()
					.getIndexLists());
			GUIUtil.copyInto(firstModel, allDeps);
			// remove second from this model
			if (second != null && firstModel.getIndexOf(second) != -1) {
				firstModel.removeElement(second);
			}
			firstModel.setSelectedItem(first);
			// create second model
			DefaultComboBoxModel secondModel = new DefaultComboBoxModel();
			secondModel.addElement(null);
			GUIUtil.copyInto(secondModel, allDeps);
			// remove first from this model
			if (secondModel.getIndexOf(first) != -1) {
				secondModel.removeElement(first);
			}
			secondModel.setSelectedItem(second);

			firstDependencyCB.setModel(firstModel);
			secondDependencyCB.setModel(secondModel);
			firstDependencyCB.setEnabled(true);
			// The second box is usable only once a first dependency is chosen.
			secondDependencyCB.setEnabled(first != null ? true : false);
			silent = false;
		}
	}
	/**
	 * {@inheritDoc}
	 */
	public void createValue(DefaultDatabaseModel parent, DatabaseDefinition value) {
		mode = Mode.CREATE;
		editedObject = value;
		getDialog().setTitle(Labels.CREATE);
		initCategories();
		initUnits();
		initDependencies();
		clearValues();
		nameTF.setEnabled(true);
		unitCB.setEnabled(true);
		firstDependencyCB.setEnabled(true);
		// Only the first dependency box starts enabled, and OK stays disabled until ValidHandler
		// accepts a name.
		secondDependencyCB.setEnabled(false);
		setOkEnabled(false);
		showDialog();
	}
	/**
	 * A selection change in Swing fires an event for the deselected item and another for the
	 * selected one, so initDependencies runs once for each.
	 */
	public class DependencyHandler implements ItemListener {
		boolean silent;
		/**
		 * {@inheritDoc}
		 */
		public void itemStateChanged(ItemEvent e) {
			initDependencies();
		}
	}
	private void clearValues() {
		nameTF.setText("");
		fullNameTF.setText("");
		unitCB.setSelectedItem(null);
		categoryCB.setSelectedItem(null);
		commentTA.setText("");
		// The second is cleared first: clearing the first alone would move the second up.
		secondDependencyCB.setSelectedItem(null);
		firstDependencyCB.setSelectedItem(null);
		urlTF.setText("");
		symbolB.setSymbol(null);
	}
	private class ValidHandler implements ChangeHandler {
		/**
		 * {@inheritDoc}
		 */
		public void changeOccured() {
			// ok stays true in edit mode, where the name is not validated.
			boolean ok = true;
			String errorMessage = "";
			Icon errorIcon = null;
			String name = nameTF.getText();
			if (mode == Mode.CREATE) {
				// check name
				ValidationResult result = DefaultDatabaseModel.getModel().validateDefinitionName(name);
				// The first result's text is shown, or nothing when the result is empty; only a
				// result with errors disables OK.
				errorMessage = result.isEmpty() ? "" : result.get(0).formattedText();
				errorIcon = GUIUtil.getIcon(result.getSeverity());
				ok = !result.hasErrors();
			}
			nameWarningL.setText(errorMessage);
			nameWarningL.setIcon(errorIcon);
			// update other gui components
			setOkEnabled(ok);
			// While no symbol is chosen, the button previews the symbol derived from the name as
			// HTML, or shows nothing when none can be made.
			if (symbolB.getSymbol() == null) {
				ISymbol symbol = DefaultSymbol.createSymbol(name);
				symbolB.setText(symbol != null ? symbol.toHTML(true) : "");
			}
		}
	}
}
