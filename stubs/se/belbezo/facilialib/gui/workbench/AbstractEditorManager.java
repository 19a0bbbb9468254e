/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.workbench;

import java.util.HashMap;
import java.util.Map;

/**
 * An editor manager with editor classes installed by type. Each editor is made on first use
 * and then kept; {@link #getEditor(Object)} says which type an object has.
 */
public abstract class AbstractEditorManager implements IEditorManager
{
  @SuppressWarnings("rawtypes")
  private final Map<Integer, Class<? extends IEditor>> editorClasses = new HashMap<Integer, Class<? extends IEditor>>();
  @SuppressWarnings("rawtypes")
  private final Map<Integer, IEditor> editors = new HashMap<Integer, IEditor>();

  /** Installs the editor class for a type; one installed earlier for the type is replaced. */
  @SuppressWarnings("rawtypes")
  protected void installEditor(int type, Class<? extends IEditor> editorClass)
  {
    editorClasses.put(type, editorClass);
    editors.remove(type);
  }

  /** The editor of the type, made with its no-argument constructor on first use. */
  @SuppressWarnings("rawtypes")
  protected IEditor getEditor(int type)
  {
    IEditor editor = editors.get(type);
    if (editor == null)
    {
      Class<? extends IEditor> editorClass = editorClasses.get(type);
      if (editorClass == null)
      {
        throw new IllegalArgumentException("No editor installed for type " + type);
      }
      try
      {
        editor = editorClass.getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException e)
      {
        throw new IllegalStateException("Cannot make the editor " + editorClass.getName(), e);
      }
      editors.put(type, editor);
    }
    return editor;
  }

  /** The editor for the object. */
  @SuppressWarnings("rawtypes")
  public abstract IEditor getEditor(Object o);

  @SuppressWarnings("unchecked")
  public void editValue(Object parent, Object value)
  {
    getEditor(value).editValue(parent, value);
  }

  @SuppressWarnings("unchecked")
  public void createValue(Object parent, Object value)
  {
    getEditor(value).createValue(parent, value);
  }
}
