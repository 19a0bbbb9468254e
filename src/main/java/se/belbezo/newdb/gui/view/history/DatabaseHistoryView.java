/*
 * Shows the history of the selected project in a read-only table that is filled in the background.
 * The constructor registers a listener with the shared database model so that a project selection
 * triggers readHistory, and showing the view does the same. readHistory clears the table and
 * starts a SearchHistoryWorker. The worker pulls records off a closable iterator on a worker
 * thread, publishes each one, and adds them to the table model in batches on the Swing event
 * thread. When it finishes, the columns are sized to fit.
 */
package se.belbezo.newdb.gui.view.history;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.StringValue;

import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.component.table.BeanTableModelAdapter;
import se.belbezo.facilialib.gui.util.ReportingSwingWorker;
import se.belbezo.facilialib.gui.workbench.AbstractWorkbenchView;
import se.belbezo.newdb.domain.DatabaseEvent;
import se.belbezo.newdb.domain.DatabaseEventType;
import se.belbezo.newdb.domain.DatabaseHistory;
import se.belbezo.newdb.domain.DatabaseListener;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.sql.ClosableIterator;
import se.belbezo.newdb.gui.components.ListRenderer;

public class DatabaseHistoryView extends AbstractWorkbenchView
{
    public static final String ID = "History";

    JXTable historyT;
       
    BeanTableModelAdapter<DatabaseHistory> historyTableModel;

    private ActionMap actionMap;

    private final DatabaseHandler databaseHandler;    

    /**
     * @wbp.parser.constructor
     */
    public DatabaseHistoryView()
    {
        super(Labels.HISTORY, null);
        this.databaseHandler = new DatabaseHandler();
        DefaultDatabaseModel.getModel().addDatabaseListener( databaseHandler );
    }
    
    protected void createActions()
    {
        actionMap = new ActionMap();
        super.createActions();
    }

    protected void createComponents()
    {
        // Starts from an empty list; later reads replace it, and the worker appends to it.
        historyTableModel = new BeanTableModelAdapter<DatabaseHistory>( new DatabaseHistoryBeanModel() );
        historyTableModel.setBeans( new ArrayList<DatabaseHistory>() );
        historyT = ComponentFactory.createTable( historyTableModel );

        // Set up view settings on high level
        historyT.setDefaultRenderer( DatabaseUser.class, new DefaultTableRenderer( new StringValue()
        {
            public String getString( Object value )
            {
                return value != null ? ((DatabaseUser)value).getName() : null;
            }
        } ) );
        historyT.setDefaultRenderer( DatabaseEventType.class, new DefaultTableRenderer( new StringValue()
        {
            public String getString( Object value )
            {
                return value != null ? ((DatabaseEventType)value).getName() : null;
            }
        } ) );
        
        historyT.setDefaultRenderer( List.class, new ListRenderer() );
    }

    protected JComponent createView()
    {
        JPanel view = ComponentFactory.createPanel( new BorderLayout() );
        view.add( ComponentFactory.createScrollPane( historyT ) , BorderLayout.CENTER );
        return view;
    }
    
    public void notifyAboutToShow()
    {
        // Reloads before delegating, so each time the view is shown its table starts over from the
        // database.
        readHistory();
        super.notifyAboutToShow();
    }
    
    private void readHistory()
    {
        // Each call empties the table and starts a fresh background worker.
        historyTableModel.setBeans( new ArrayList<DatabaseHistory>() );
        new SearchHistoryWorker().execute();
    }
    
    public class DatabaseHandler implements DatabaseListener
    {
        public void databaseChanged(DatabaseEvent event)
        {
            // The project was selected or refreshed, so its history is read again
            if (event.getType() == DatabaseEvent.TYPE_PROJECT_SELECTED )
            {
                readHistory();
            }
        }
    }
    
    private class SearchHistoryWorker extends ReportingSwingWorker<Void,DatabaseHistory>
    {
        /**
         * Runs off the event thread and checks for cancellation between records. The finally block
         * closes the iterator on every exit path; the null check covers iterateHistory throwing
         * before an iterator exists.
         */
        protected Void doInBackground() throws Exception
        {
            ClosableIterator<DatabaseHistory> i = null;
            try
            {
                i = DefaultDatabaseModel.getModel().iterateHistory();
                while ( i.hasNext() && !isCancelled() )
                {
                    publish( i.next() );
                }
            }
            finally
            {
                if ( i != null ) i.close();
            }
            return null;
        }
        
        /**
         * get is called only to consume the result: any exception from doInBackground, including
         * cancellation, is swallowed here, and the columns are packed whether reading succeeded or
         * not.
         */
        public void done()
        {
            try
            {
               get();
            }
            catch ( Exception x )
            {
            }
            finally
            {
                // Packing is queued on the event thread, so column widths are computed from the
                // rows added so far.
                EventQueue.invokeLater( new Runnable()
                    {
                        public void run()
                        {
                            historyT.packAll();
                        }
                    } );
            }
        }
        
        /**
         * Called on the event thread with the records published since the last call, possibly
         * several at once; the per-record cancellation check stops a cancelled worker from adding
         * further rows.
         */
        protected void process( List<DatabaseHistory> chunks )
        {
            for ( DatabaseHistory history : chunks )
            {
                if ( !isCancelled() )
                {
                    historyTableModel.add( history );
                }
            }
        }
    }
}
