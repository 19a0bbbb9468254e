/*
 * Lists the model's references, except the one named "Author", in a single-selection table with
 * actions to create, edit and delete them. Rows are read from the model every time the view is
 * about to be shown. Between those reads, a DatabaseHandler listener appends, replaces or removes
 * single rows as reference events arrive. Edit and delete are enabled only while a row is
 * selected.
 */
package se.belbezo.newdb.gui.view.references;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.StringValue;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.component.table.BeanTableModelAdapter;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.gui.workbench.AbstractWorkbenchView;
import se.belbezo.facilialib.gui.workbench.ActionRepository;
import se.belbezo.facilialib.gui.workbench.Workbench;
import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.newdb.domain.DatabaseEvent;
import se.belbezo.newdb.domain.DatabaseListener;
import se.belbezo.newdb.domain.DatabaseReference;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.domain.IDatabaseModel;
import se.belbezo.newdb.gui.components.ListRenderer;
import se.belbezo.newdb.gui.util.DatabaseGUIUtil;

public class DatabaseReferenceView extends AbstractWorkbenchView {
  public static final String ID = "References";

  private static final String ACTION_NEW = "create-reference";
  private static final String ACTION_EDIT = "edit-reference";
  private static final String ACTION_DELETE = "delete-reference";

  JXTable referenceT;
  BeanTableModelAdapter<DatabaseReference> referenceTableModel;

  private ActionMap actionMap;

  private final DatabaseHandler databaseHandler = new DatabaseHandler();
  private IDatabaseModel databaseModel;

  public DatabaseReferenceView() {
    super(Labels.REFERENCES, null);
    // Binds the view to the shared default model, and the rows themselves are loaded later, in
    // notifyAboutToShow.
    setDatabaseModel(DefaultDatabaseModel.getModel());
  }

  public IDatabaseModel getDatabaseModel() {
    return databaseModel;
  }

  /**
   * Only moves the listener between models and does not reload the table, so a new model's rows
   * appear at the next notifyAboutToShow.
   */
  public void setDatabaseModel(IDatabaseModel databaseModel) {
    if (this.databaseModel != null) {
      this.databaseModel.removeDatabaseListener(databaseHandler);
    }
    this.databaseModel = databaseModel;
    if (this.databaseModel != null) {
      databaseModel.addDatabaseListener(databaseHandler);
    }
  }

  @Override
  protected void createActions() {
    actionMap = new ActionMap();
    actionMap.put(ACTION_NEW, new CreateReferenceAction());
    actionMap.put(ACTION_EDIT, new EditReferenceAction());
    actionMap.put(ACTION_DELETE, new DeleteReferenceAction());
    super.createActions();
  }

  @Override
  protected void createComponents() {
    // Columns, their names and their classes come from DatabaseReferenceBeanModel.
    referenceTableModel = new BeanTableModelAdapter<>(new DatabaseReferenceBeanModel());
    referenceT = ComponentFactory.createTable(referenceTableModel);
    referenceT.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
          @Override
          public void valueChanged(ListSelectionEvent e) {
            if (!e.getValueIsAdjusting()) {
              validateActions();
            }
          }
        });
    referenceT.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    referenceT.addMouseListener(new DoubleClickHandler());
    referenceT.setDefaultRenderer(List.class, new ListRenderer());
    referenceT.setDefaultRenderer(DatabaseReference.class,
        new DefaultTableRenderer(new StringValue() {

          @Override
          public String getString(Object value) {
            return value != null ? ((DatabaseReference) value).getName() : null;
          }

        }));
  }

  @Override
  protected JComponent createView() {
    JToolBar toolBar = ComponentFactory.createToolBar();
    toolBar.setBorderPainted(true);
    toolBar.setBorder(BorderFactory.createEtchedBorder());
    toolBar.add(ComponentFactory.createToolBarButton(actionMap.get(ACTION_NEW),
        Labels.dottify(Labels.NEW)));
    toolBar.add(ComponentFactory.createToolBarButton(actionMap.get(ACTION_EDIT),
        Labels.dottify(Labels.EDIT)));
    toolBar.add(ComponentFactory.createToolBarButton(actionMap.get(ACTION_DELETE),
        Labels.dottify(Labels.DELETE)));
    return DatabaseGUIUtil.createTitledPanel(Labels.REFERENCES,
        ComponentFactory.createScrollPane(referenceT), toolBar);
  }

  @Override
  public void notifyAboutToShow() {
    // Rereads the references from the model each time before the view is shown.
    readReferences();
    super.notifyAboutToShow();
  }

  private void readReferences() {
    // Calls getReferences directly, so the view needs a non-null model here, and every reference
    // needs a non-null name for the equals check below.
    List<DatabaseReference> references = databaseModel.getReferences();
    List<DatabaseReference> referencesToShow = new ArrayList<DatabaseReference>();
    // The "Author" reference is not listed in this view
    for (DatabaseReference r : references) {
      // Filters by exact name. For example, with references named "Author" and "Journal", only the
      // "Journal" row is shown.
      if (!r.getName().equals("Author")) {
        referencesToShow.add(r);
      }
    }
    referenceTableModel.setBeans(referencesToShow);
    // Columns are resized only after the new rows are in place.
    referenceT.packAll();
  }

  @Override
  public void validateActions() {
    // Depends only on the selection, and the New action is never disabled here.
    actionMap.get(ACTION_EDIT).setEnabled(referenceT.getSelectedRow() != -1);
    actionMap.get(ACTION_DELETE).setEnabled(referenceT.getSelectedRow() != -1);
  }

  private void edit() {
    if (referenceT.getSelectedRow() != -1) {
      // Converts the view row to a model row because the table can be sorted, so the two indices
      // may differ.
      int row = referenceT.convertRowIndexToModel(referenceT.getSelectedRow());
      DatabaseReference p = referenceTableModel.getBeanAt(row);
      // The model is handed to the editor manager together with the selected reference.
      Workbench.getEditorManager().editValue(databaseModel, p);
    }
  }

  private void delete() throws DatabaseException {
    if (referenceT.getSelectedRow() != -1) {
      int[] rows = GUIUtil.getSelectedRows(referenceT);
      List<DatabaseReference> refs = new ArrayList<DatabaseReference>();
      for (int r : rows) {
        refs.add(referenceTableModel.getBeanAt(r));
      }
      // The selected references' names are joined into one string for the confirmation question.
      String names = StringUtil.toString(refs.stream()
          .map(reference -> reference.getName())
          .collect(Collectors.toList()));
      // Each confirmed reference is deleted through the model, and the table itself is not changed
      // here.
      if (Dialogs.confirm(String.format("Are you sure you want to delete %s", names))) {
        for (DatabaseReference r : refs) {
          databaseModel.deleteReference(r);
        }
      }
    }
  }

  /**
   * Selecting a project only repaints the current rows and does not reread them from the model.
   * Reference events add, replace or remove single rows. Other event types are ignored.
   */
  public class DatabaseHandler implements DatabaseListener {
    @Override
    public void databaseChanged(DatabaseEvent event) {
      if (event.getType() == DatabaseEvent.TYPE_PROJECT_SELECTED) {
        referenceTableModel.fireTableDataChanged();
      } else if (event.getType() == DatabaseEvent.TYPE_REFERENCE_ADDED) {
        referenceTableModel.add((DatabaseReference) event.getNewValue());
      } else if (event.getType() == DatabaseEvent.TYPE_REFERENCE_UPDATED) {
        DatabaseReference old = (DatabaseReference) event.getOldValue();
        // The old value must be found in the table to get the row that is replaced by the new
        // value.
        int index = referenceTableModel.indexOf(old);
        referenceTableModel.set(index, (DatabaseReference) event.getNewValue());
      } else if (event.getType() == DatabaseEvent.TYPE_REFERENCE_DELETED) {
        DatabaseReference old = (DatabaseReference) event.getOldValue();
        referenceTableModel.remove(old);
      }
    }
  }

  private class DoubleClickHandler extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
        edit();
      }
    }
  }

  public class CreateReferenceAction extends AbstractAction {
    public CreateReferenceAction() {
      ActionRepository.decorate(this, "CreateAction");
      putValue(NAME, Labels.dottify(Labels.NEW));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Starts an editor on a new reference and passes the current model to the editor manager.
      Workbench.getEditorManager().createValue(databaseModel,
          new DatabaseReference(-1, null, null, null));
    }
  }

  public class EditReferenceAction extends AbstractAction {
    public EditReferenceAction() {
      ActionRepository.decorate(this, "EditAction");
      // Starts disabled because nothing is selected yet, and validateActions enables it once a row
      // is chosen.
      setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      edit();
    }
  }

  public class DeleteReferenceAction extends AbstractAction {
    public DeleteReferenceAction() {
      ActionRepository.decorate(this, "DeleteAction");
      // Starts disabled until validateActions sees a selected row.
      setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // A DatabaseException from deletion is shown in a dialog rather than propagating out of the
      // Swing action.
      try {
        delete();
      } catch (DatabaseException ex) {
        Dialogs.exception(ex);
      }
    }
  }

}
