/*
 * Builds the form where the user picks Excel export settings and ties each control to the export
 * model's property model. The controls are created in createComponents, placed in createView, and
 * bound in init, which needs them created before it runs. The bindings use the same string keys
 * and enum classes that ExportModel reads back, so the panel holds only controls and no setting
 * values of its own.
 */
package se.belbezo.newdb.gui.view.exports;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.util.BelbezoPanelBuilder;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.newdb.domain.excel.IExcelDatabaseConstants;

class ExportSettingsPanel extends AbstractPanel
{
	protected ExportModel exportModel;
	
	private JCheckBox exportEmptyCB;
	private JCheckBox exportDefaultForEmptyCB;
	private JCheckBox exportDefaultIndicesCB;
	private JCheckBox adjustColumnWidthsCB;
	private JCheckBox openAfterCB;
	private JComboBox alternateBackgroundCB;
	private JComboBox headerFilterCB;
	private JComboBox includeCB;
	private JCheckBox alwaysExportCB;
	
	public ExportSettingsPanel (final ExportModel exportModel)
	{
		init (exportModel);
	}
	
	protected void init (final ExportModel exportModel)
	{
		this.exportModel = exportModel;

		// Check boxes bind by string key. The three combo boxes at the end bind by enum class,
		// which is how ExportModel's option getters look them up.
		GUIUtil.bind (exportEmptyCB, exportModel.getPropertyModel (), "export-empty-values");
		GUIUtil.bind (exportDefaultForEmptyCB, exportModel.getPropertyModel (), "export-default-for-empty");
		GUIUtil.bind (exportDefaultIndicesCB, exportModel.getPropertyModel (), "export-default-indices");
		GUIUtil.bind (adjustColumnWidthsCB, exportModel.getPropertyModel (), "pack-columns");
		GUIUtil.bind (openAfterCB, exportModel.getPropertyModel (), IExcelExportModel.PROPERTY_OPEN_AFTER);
		GUIUtil.bind (alternateBackgroundCB, exportModel.getPropertyModel (), IExcelDatabaseConstants.AlternateBackground.class);
		GUIUtil.bind (headerFilterCB, exportModel.getPropertyModel (), IExcelDatabaseConstants.HeaderFilter.class);
		GUIUtil.bind (includeCB, exportModel.getPropertyModel (), IExcelDatabaseConstants.Include.class);
	}
	
	@Override
	protected JComponent createView ()
	{
		// Three columns: labels, a 3dlu gap, and a growing control column. Fifteen rows alternate
		// between content and 3dlu gaps, so content sits on the odd rows 1 to 15.
		PanelBuilder builder = new BelbezoPanelBuilder (
			new FormLayout (
				"pref, 3dlu, pref:grow",
				"pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,pref"));
		CellConstraints cc = new CellConstraints ();
		
		// Each label shares its row with a control: row 1 empty values, 3 default for empty, 5
		// default indices, 7 open after export, 9 column widths.
		builder.addLabel (BelbezoLibMessages.getString ("ExportSettingsPanel.ExportEmptyRowsLabel"), cc.xy (1, 1, "l,f"));
		builder.addLabel (BelbezoLibMessages.getString ("ExportSettingsPanel.ExportDefaultForEmptyRowsLabel"), cc.xy (1, 3, "l,f"));
		builder.addLabel (BelbezoLibMessages.getString ("ExportSettingsPanel.ExportDefaultIndicesRowsLabel"), cc.xy (1, 5, "l,f"));
		builder.addLabel (BelbezoLibMessages.getString ("ExportSettingsPanel.OpenExcelFileAfterExportLabel"), cc.xy (1, 7, "l,f"));
		builder.addLabel (BelbezoLibMessages.getString ("ExportSettingsPanel.AdjustExcelColumnsLabel"), cc.xy (1, 9, "l,f"));
		// Check boxes fill their cells ("f,f"), while the combo boxes below are left-aligned
		// ("l,f") instead of stretching across the growing column.
		builder.add (exportEmptyCB, cc.xy (3, 1, "f,f"));
		builder.add (exportDefaultForEmptyCB, cc.xy (3, 3, "f,f"));
		builder.add (exportDefaultIndicesCB, cc.xy (3, 5, "f,f"));
		builder.add (openAfterCB, cc.xy (3, 7, "f,f"));
		builder.add (adjustColumnWidthsCB, cc.xy (3, 9, "f,f"));
		// Rows 11, 13 and 15 hold the header filter, the alternate background and the include
		// choice.
		builder.addLabel (BelbezoLibMessages.getString ("ExportSettingsPanel.CreateHeaderFilterLabel"), cc.xy (1, 11, "l,f"));
		builder.addLabel (BelbezoLibMessages.getString ("ExportSettingsPanel.AlternateRowBackgroundLabel"), cc.xy (1, 13, "l,f"));
		builder.addLabel (Labels.INCLUDE, cc.xy (1, 15, "l,f"));
		builder.add (headerFilterCB, cc.xy (3, 11, "l,f"));
		builder.add (alternateBackgroundCB, cc.xy (3, 13, "l,f"));
		builder.add (includeCB, cc.xy (3, 15, "l,f"));
		builder.setDefaultDialogBorder ();
		return builder.getPanel ();
	}
	
	@Override
	protected void createComponents ()
	{
		super.createComponents ();
		
		exportEmptyCB = ComponentFactory.createCheckBox ();
		exportDefaultForEmptyCB = ComponentFactory.createCheckBox ("", true);
		exportDefaultIndicesCB = ComponentFactory.createCheckBox ("", true);
		adjustColumnWidthsCB = ComponentFactory.createCheckBox ();
		openAfterCB = ComponentFactory.createCheckBox ();
		// Each combo box lists every constant of its enum in declaration order, so adding a
		// constant adds an option here.
		headerFilterCB = ComponentFactory.createComboBox (IExcelDatabaseConstants.HeaderFilter.values ());
		alternateBackgroundCB = ComponentFactory.createComboBox (IExcelDatabaseConstants.AlternateBackground.values ());
		includeCB = ComponentFactory.createComboBox (IExcelDatabaseConstants.Include.values ());
		alwaysExportCB = ComponentFactory.createCheckBox ("Export items even when empty", true);
	}
}
