/*
 * Presents an import as a workbook of tabbed tables, one per sheet of the ImportModel, pairing
 * each source instance with the database instance it will map to. setModel wires the workbook and
 * the instance renderer to the model. The tab factory builds a table per sheet with a button
 * column tied to the create action, a combo-box editor offering candidate matches, and
 * highlighters that mark new instances. Row or column selection changes in the current table
 * become selected source and target lists on the import model's selection model.
 */
package se.belbezo.newdb.gui.view.imports;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXComboBox;
import org.jdesktop.swingx.JXTable;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.table.AlternateHighlighter;
import se.belbezo.facilialib.gui.component.table.ButtonTableEditor;
import se.belbezo.facilialib.gui.component.table.ButtonTableRenderer;
import se.belbezo.facilialib.gui.component.workbook.IWorkbookTabFactory;
import se.belbezo.facilialib.gui.component.workbook.WorkbookPanel;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.gui.workbench.ActionRepository;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.gui.components.NewInstanceHighlighter;
import se.belbezo.newdb.gui.view.values.DatabaseInstanceCellRenderer;

public class DatabaseImportPanel extends AbstractPanel
{
    private static final String ACTION_CREATE = "create";
    
    /**
     * Null until setModel is given one; the selection listener and the instance editor need it set
     * before any table is used.
     */
    private ImportModel importModel;

    private WorkbookPanel<ImportModel.TableModel> workbookP;

    /**
     * Shared by every sheet table for DatabaseInstance cells, so setModel switches the source
     * database for all tabs at once.
     */
    private DatabaseInstanceCellRenderer instanceRenderer;
    
    protected void createActions()
    {
        super.createActions();
        // Must be registered before the tab factory is built in createComponents, since its
        // constructor looks the action up by this key and ActionMap.get returns null for a missing
        // one.
        getActionMap().put( ACTION_CREATE, new CreateAction() );
    }
    
    protected void createComponents()
    {
        super.createComponents();
        this.instanceRenderer = new DatabaseInstanceCellRenderer();

        workbookP = new WorkbookPanel<ImportModel.TableModel>(false);
        workbookP.setWorkbookTabFactory( new WorkbookTabFactory() );
    }
    
    protected JComponent createView()
    {
        return workbookP.getView();
    }
    
    private class CreateAction extends AbstractAction
    {
        public CreateAction()
        {
            ActionRepository.decorate( this, "CreateAction" );
        }
        
        public void actionPerformed( ActionEvent e )
        {
            workbookP.getSelectedSheet();
        }
    }
    
    public void setModel( ImportModel importModel )
    {
        this.importModel = importModel;
        // A null model detaches both the workbook and the renderer from any previous import.
        if ( importModel != null )
        {
            workbookP.setModel( importModel.getWorkbookModel() );
            instanceRenderer.setDatabaseModel( importModel.getSourceDatabase() );
        }
        else
        {
            workbookP.setModel( null );
            instanceRenderer.setDatabaseModel( null );
        }
    }
    
    private class WorkbookTabFactory implements IWorkbookTabFactory<ImportModel.TableModel>, ListSelectionListener
    {
        /**
         * One renderer and one editor, both driving the create action, are shared by the Boolean
         * columns of every sheet table.
         */
        private final ButtonTableRenderer createRenderer;
        private final ButtonTableEditor createEditor;
        
        public WorkbookTabFactory()
        {
            this.createRenderer = new ButtonTableRenderer( getActionMap().get( ACTION_CREATE ) );
            this.createEditor = new ButtonTableEditor( getActionMap().get( ACTION_CREATE ) );
        }
        
        public Component createComponent( WorkbookPanel<ImportModel.TableModel> panel, int index, String sheetName )
        {
            JXTable table = ComponentFactory.createTable( panel.getModel().getSheet( index ) );
            // With cell selection, both row and column selection can change, so the listener is
            // added to both selection models below.
            table.setCellSelectionEnabled( true );
            table.setDefaultRenderer( DatabaseInstance.class, instanceRenderer );
            
            table.setDefaultRenderer( Boolean.class, createRenderer );
            table.setDefaultEditor( Boolean.class, createEditor );
            table.setDefaultEditor( DatabaseInstance.class, new InstanceEditor() );
            table.addHighlighter(new AlternateHighlighter());
            table.addHighlighter( new MatchHighlighter( ImportModel.TableModel.COLUMN_DB_INSTANCE ) ); 
            
            // Fixa: Detta skall väl ej vara konstant
            Component cell = instanceRenderer.getTableCellRendererComponent( table, null, false, false, 0, 0 );
            // Every row takes the preferred height of the instance renderer's component for a null
            // value.
            table.setRowHeight( cell.getPreferredSize().height );
            table.getSelectionModel().addListSelectionListener( this );
            table.getColumnModel().getSelectionModel().addListSelectionListener( this );
            return ComponentFactory.createScrollPane( table );
        }
        
        public void valueChanged( ListSelectionEvent e )
        {
            // Skips intermediate events while a selection is still being adjusted, and updates
            // only once it settles.
            if ( !e.getValueIsAdjusting() )
            {
                int sheet = workbookP.getSelectedSheet();
                JXTable table = (JXTable)workbookP.getComponentAt( sheet );
                int[] rows = GUIUtil.getSelectedRows( table );
                if ( rows == null )
                {
                    importModel.getSelectionModel().setSelectedSource( null );
                    importModel.getSelectionModel().setSelectedTarget( null );
                }
                else
                {
                    List<DatabaseInstance> sources = new ArrayList<DatabaseInstance>();
                    List<DatabaseInstance> targets = new ArrayList<DatabaseInstance>();
                    // Example: for rows 2 and 5, where row 2 has source A and no target and row 5
                    // has source B and target C, sources become [A, B] and targets [C]. Null cells
                    // are skipped, so the two lists can differ in length and are not paired by
                    // position.
                    for ( int row : rows )
                    {
                        DatabaseInstance source = (DatabaseInstance)table.getModel().getValueAt( row, ImportModel.TableModel.COLUMN_EXCEL_INSTANCE );
                        DatabaseInstance target = (DatabaseInstance)table.getModel().getValueAt( row, ImportModel.TableModel.COLUMN_DB_INSTANCE );
                        if ( source != null ) sources.add( source );
                        if ( target != null ) targets.add( target );
                    }
                    importModel.getSelectionModel().setSelectedSources( sources );
                    importModel.getSelectionModel().setSelectedTargets( targets );
                }
            }
        }
    }
    
    private class InstanceEditor extends DefaultCellEditor
    {
        public InstanceEditor()
        {
            super( ComponentFactory.createComboBox( new DefaultComboBoxModel() ) );
            JXComboBox box = (JXComboBox)editorComponent;
            box.setEditable( false );
            box.setRenderer( new DatabaseInstanceCellRenderer() );
            // Column 0 here is the list's single column, so entries are highlighted by the same
            // isNew test as in the table.
            box.addHighlighter( new MatchHighlighter( 0 ) );
        }
        
        public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int column )
        {
            // The choices are rebuilt each time editing starts: a null entry first, then the
            // matcher's candidates for the row's source instance, with the row's current database
            // instance selected.
            DefaultComboBoxModel model = (DefaultComboBoxModel)((JComboBox)getComponent()).getModel();
            model.removeAllElements();
            
            DatabaseInstance excelInstance = (DatabaseInstance)table.getValueAt( row, 0 );
            DatabaseInstance dbInstance = (DatabaseInstance)table.getValueAt( row, 1 );
            try
            {
                List<DatabaseInstance> instances = importModel.getMatcher().getPossibleMatches( excelInstance );

                model.addElement( null );           // Add empty destination row
                GUIUtil.copyInto( model, instances );
                model.setSelectedItem( dbInstance );
            }
            catch ( DatabaseException e )
            {
                // On a lookup failure the error is shown and the editor still opens, with the list
                // holding whatever was added before the exception, possibly nothing.
                Dialogs.exception( e );
            }
            return super.getTableCellEditorComponent( table, value, isSelected, row, column );
        }
    }
    
    private class MatchHighlighter extends NewInstanceHighlighter
    {
        public MatchHighlighter( int column )
        {
            super( column );
        }
        
        public boolean isNew( DatabaseInstance instance ) 
        {
            // Without a model no instance counts as new, which lets tables render before setModel
            // is called.
            return importModel != null && importModel.isNew( instance );
        }
    }
}
