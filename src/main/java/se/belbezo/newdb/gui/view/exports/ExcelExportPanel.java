/*
 * Shows the export model's workbook as editable tabs, each tab a list of one sheet's instances
 * drawn with one shared instance renderer. Whenever a list's selection changes, the items selected
 * on the current sheet are passed to the shared MatchSelectionModel as its selected targets. The
 * constructor applies the workbook, selection and database models in turn; these setters use
 * workbookP and instanceRenderer, which createComponents builds.
 */
package se.belbezo.newdb.gui.view.exports;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXList;

import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.table.AlternateHighlighter;
import se.belbezo.facilialib.gui.component.workbook.IWorkbookModel;
import se.belbezo.facilialib.gui.component.workbook.IWorkbookTabFactory;
import se.belbezo.facilialib.gui.component.workbook.WorkbookPanel;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.newdb.domain.IDatabaseModel;
import se.belbezo.newdb.gui.view.imports.MatchSelectionModel;
import se.belbezo.newdb.gui.view.values.DatabaseInstanceCellRenderer;

/**
 * S and T are the selection model's type parameters; only T, the type of the sheet items, is used
 * here.
 */
public class ExcelExportPanel<S, T> extends AbstractPanel {
	private DatabaseInstanceCellRenderer instanceRenderer;
	private WorkbookPanel<ExcelExportWorkbookModel.ExcelExportListModel> workbookP;
	
	private MatchSelectionModel<S, T> selectionModel;

	public ExcelExportPanel(IWorkbookModel<ExcelExportWorkbookModel.ExcelExportListModel> workbookModel,
			MatchSelectionModel<S, T> selectionModel, IDatabaseModel databaseModel) {
		setWorkbookModel(workbookModel);
		setSelectionModel(selectionModel);
		setDatabaseModel(databaseModel);
	}
	
	/**
	 * The database model is only passed to the renderer shared by all tabs.
	 */
	public void setDatabaseModel(IDatabaseModel databaseModel) {
		instanceRenderer.setDatabaseModel(databaseModel);
	}

	public void setSelectionModel(MatchSelectionModel<S, T> selectionModel) {
		this.selectionModel = selectionModel;
	}

	public void setWorkbookModel(
			IWorkbookModel<ExcelExportWorkbookModel.ExcelExportListModel> workbookModel) {
		workbookP.setModel(workbookModel);
	}

	@Override
	protected void createComponents() {
		super.createComponents();
		// The renderer is created once and used by every sheet's list, so setDatabaseModel changes
		// how all tabs draw.
		workbookP = new WorkbookPanel<ExcelExportWorkbookModel.ExcelExportListModel>(true);
		workbookP.setWorkbookTabFactory(new TabFactory());
		workbookP.setTabsEditable(true);
		instanceRenderer = new DatabaseInstanceCellRenderer();
	}

	@Override
	protected JComponent createView() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(workbookP.getView());
		return panel;
	}

	private class TabFactory implements
			IWorkbookTabFactory<ExcelExportWorkbookModel.ExcelExportListModel> {

		public Component createComponent(
				WorkbookPanel<ExcelExportWorkbookModel.ExcelExportListModel> panel,
				int index, String sheetName) {
			// Each tab's list is backed by its own sheet's list model, so changes fired on a sheet
			// show up in that tab.
			JXList list = ComponentFactory.createList(panel.getModel().getSheet(index));
			list.setCellRenderer(instanceRenderer);
			list.addHighlighter(new AlternateHighlighter());
			list.getSelectionModel().addListSelectionListener(
					new ListSelectionListener() {
						public void valueChanged(ListSelectionEvent e) {
							// Every selection event, including adjusting ones, rebuilds the
							// selected targets from scratch.
							updateSelectedInstances();
						}
					});
			GUIUtil.setFixedHeight(list);
			return ComponentFactory.createScrollPane(list);
		}
	}

	/**
	 * Reads only the currently shown sheet. With no component at that index, the targets become an
	 * empty list, which clears the selection.
	 */
	private void updateSelectedInstances() {

		List<T> instances = new ArrayList<T>();

		int index = workbookP.getSelectedSheet();
		JXList comp = (JXList)workbookP.getComponentAt(index);
		if (comp != null) {
			Object[] items = comp.getSelectedValues();
			if (items != null) {
				for (int i = 0; i < items.length; i++) {
					instances.add((T)items[i]);
				}
			}
		}
		selectionModel.setSelectedTargets(instances);
	}
}
