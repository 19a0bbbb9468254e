/*
 * Keeps a Swing list of the reviews of one instance, read in the background through iterateReviews
 * and appended on the event thread. searchReviews reloads only when a different instance is
 * passed. A listener registered at construction puts new reviews of the shown instance at the top,
 * refreshes updated rows, and empties the list on a project change.
 */
package se.belbezo.newdb.domain;

import java.util.List;

import javax.swing.DefaultListModel;

import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.gui.util.ReportingSwingWorker;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.newdb.domain.sql.ClosableIterator;

@SuppressWarnings("serial")
public class ReviewSearchListModel extends DefaultListModel<DatabaseReview>
{
  private IDatabaseModel databaseModel;
  private ReadReviewsTask readReviewsTask;
  private DatabaseInstance databaseInstance;
  /**
   * Kept in a field so the same handler object is reused rather than created again.
   */
  private DatabaseHandler databaseHandler;
  
  public ReviewSearchListModel(IDatabaseModel databaseModel)
  {
    setDatabaseModel(databaseModel);
  }

  private void setDatabaseModel(IDatabaseModel databaseModel)
  {
    this.databaseModel = databaseModel;
    if (this.databaseModel != null)
    {
      if (databaseHandler == null)
        databaseHandler = new DatabaseHandler();
      this.databaseModel.addDatabaseListener(databaseHandler);
    }
  }
  
  private class DatabaseHandler implements DatabaseListener
  {
    public void databaseChanged(DatabaseEvent event)
    {
      if (event.getType() == DatabaseEvent.TYPE_REVIEW_ADDED)
      {
        DatabaseReview review = (DatabaseReview) event.getNewValue();
        // The instance is compared by reference, so a review bound to a different but equal
        // instance object is not inserted.
        if (review.getInstance() == databaseInstance)
        {
          // New reviews go to index 0, so the most recent addition is shown first.
          insertElementAt(review, 0);
        }
      }
      else if (event.getType() == DatabaseEvent.TYPE_REVIEW_UPDATED && indexOf(event.getNewValue()) != -1)
      {
        // An updated review is set again in its row, so the row shows its new state.
        set(indexOf(event.getNewValue()), (DatabaseReview) event.getNewValue());
      }
      else if (event.getType() == DatabaseEvent.TYPE_PROJECT_SELECTED)
      {
        // databaseInstance is reset with the list, so a later searchReviews for the same instance
        // reloads it.
        databaseInstance = null;
        clear();
      }
    }
  }
  
  public void searchReviews(DatabaseInstance databaseInstance)
  {
    // Passing the same instance object again does nothing, so a repeated call does not reload the
    // reviews.
    if (this.databaseInstance != databaseInstance)
    {
      GUIUtil.assertFinished(readReviewsTask);
      this.databaseInstance = databaseInstance;
      // A null instance starts no task, so the rows already shown stay until the next search or
      // project change.
      if (databaseInstance != null)
      {
        readReviewsTask = new ReadReviewsTask(databaseInstance);
        readReviewsTask.execute();
      }
    }
  }
  
  private class ReadReviewsTask extends ReportingSwingWorker<Void, DatabaseReview>
  {
    private DatabaseInstance instance;

    public ReadReviewsTask(DatabaseInstance databaseInstance)
    {
      instance = databaseInstance;
      // The rows are cleared at construction, on the caller's thread, before the background read
      // begins.
      removeAllElements();
    }
    
    @Override
    protected Void doInBackground() throws Exception
    {
      ClosableIterator<DatabaseReview> i = null;
      try
      {
        i = databaseModel.iterateReviews(instance);
        
        // Unlike the instance search, there is no hit limit: all reviews are read unless the task
        // is aborted.
        while (i.hasNext() && !isAborted())
        {
          publish(i.next());
        }
      }
      catch (Exception e)
      {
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
    protected void process(List<DatabaseReview> chunks)
    {
      if (isAborted())
        return;
      
      for (DatabaseReview review : chunks)
      {
        addElement(review);
      }
    }
    
  }
}
