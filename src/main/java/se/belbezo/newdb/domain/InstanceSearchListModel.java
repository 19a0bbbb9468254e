/*
 * Keeps a Swing list of the instances found by the database model's iterateInstances and keeps it
 * in step with database events. searchInstances starts a background worker that walks the iterator
 * and publishes each instance; process then appends them on the event thread. A listener
 * registered at construction refreshes or removes rows for instance updates and deletes, and
 * reruns the last criteria when the project changes.
 */
package se.belbezo.newdb.domain;

import java.util.List;

import javax.swing.DefaultListModel;

import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.gui.util.ReportingSwingWorker;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.util.Util;
import se.belbezo.newdb.domain.sql.ClosableIterator;

@SuppressWarnings("serial")
public class InstanceSearchListModel extends DefaultListModel<DatabaseInstance>
{
  private IDatabaseModel databaseModel;
  /**
   * The latest task also records the last criteria, which project changes reuse.
   */
  private ReadInstancesTask readInstancesTask;
  
  public InstanceSearchListModel(IDatabaseModel databaseModel)
  {
    setDatabaseModel(databaseModel);
  }

  private void setDatabaseModel(IDatabaseModel databaseModel)
  {
    this.databaseModel = databaseModel;
    if (databaseModel != null)
      databaseModel.addDatabaseListener(new DatabaseHandler());
  }
  
  /**
   * TYPE_INSTANCE_UPDATED refreshes the row holding the new value, TYPE_INSTANCE_DELETED removes
   * the row holding the old value, and TYPE_PROJECT_SELECTED clears the list and reruns the last
   * search.
   */
  private class DatabaseHandler implements DatabaseListener
  {
    public void databaseChanged(DatabaseEvent event)
    {
      if (event.getType() == DatabaseEvent.TYPE_INSTANCE_UPDATED)
      {
        DatabaseInstance instance = (DatabaseInstance) event.getNewValue();
        // indexOf matches by equals, so the updated object only needs to compare equal to the
        // listed one.
        final int index = indexOf(instance);
        if (index != -1)
          fireContentsChanged(InstanceSearchListModel.this, index, index);
      }
      else if (event.getType() == DatabaseEvent.TYPE_INSTANCE_DELETED)
      {
        DatabaseInstance instance = (DatabaseInstance) event.getOldValue();
        final int index = indexOf(instance);
        if (index != -1)
          remove(index);
      }
      else if (event.getType() == DatabaseEvent.TYPE_PROJECT_SELECTED)
      {
        clear();
        if (readInstancesTask != null)
        {
          InstanceSearchCriteria criteria = readInstancesTask.criteria;
          // Forcing the search makes it run again even though the criteria equal the previous
          // ones.
          searchInstances(criteria, true);
        }
      }
    }
  }

  public synchronized void searchInstances(InstanceSearchCriteria criteria)
  {
    searchInstances(criteria, false);
  }
  
  public synchronized void searchInstances(InstanceSearchCriteria criteria, boolean force)
  {
    if (readInstancesTask != null)
    {
      // A repeat of the same criteria is skipped unless forced. Only equality is checked, not
      // whether the earlier task finished or was aborted.
      if (force == false && Util.safeEquals(criteria, readInstancesTask.criteria))
        return;
      
      GUIUtil.assertFinished(readInstancesTask);
    }
    
    readInstancesTask = new ReadInstancesTask(criteria);
    readInstancesTask.execute();
  }
  
  private class ReadInstancesTask extends ReportingSwingWorker<Void, DatabaseInstance>
  {
    private final InstanceSearchCriteria criteria;

    public ReadInstancesTask(InstanceSearchCriteria criteria)
    {
      this.criteria = criteria;
      
      // Clearing happens when the task is constructed, on the caller's thread, before any
      // background reading starts.
      removeAllElements();
    }
    
    @Override
    protected Void doInBackground() throws Exception
    {
      ClosableIterator<DatabaseInstance> i = null;
      try
      {
        i = databaseModel.iterateInstances(criteria);
        
        int counter = 0;
        
        // The counter caps the results: with maxHits 50 the loop stops after the 50th instance,
        // even if the iterator has more.
        while (i.hasNext() && !isAborted() && counter < criteria.getMaxHits())
        {
          DatabaseInstance instance = i.next();
          publish(instance);
          ++counter;
        }
      }
      catch (Exception e)
      {
        // The failure is shown in a dialog and the task still returns normally, keeping whatever
        // rows were already published.
        Dialogs.exception(e);
      }
      finally
      {
        if (i != null)
          i.close();
      }
      
      return null;
    }
    
    @Override
    protected void process(List<DatabaseInstance> chunks)
    {
      // Chunks that arrive after an abort are dropped, so a replaced search cannot add stale rows.
      if (isAborted())
        return;
      
      for (DatabaseInstance instance : chunks)
      {
        addElement(instance);
      }
    }
    
  }
}
