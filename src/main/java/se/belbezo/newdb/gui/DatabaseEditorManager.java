/*
 * Picks an editor for a domain object. The constructor registers one editor class under each of
 * five int keys. getEditor(Object) chooses the key from the object's runtime type and looks the
 * editor up through the base class's getEditor(int).
 */
package se.belbezo.newdb.gui;

import se.belbezo.facilialib.gui.workbench.AbstractEditorManager;
import se.belbezo.facilialib.gui.workbench.IEditor;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseEntry;
import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseReference;
import se.belbezo.newdb.gui.editors.entries.DatabaseEntryEditor;
import se.belbezo.newdb.gui.editors.indexlists.DatabaseDependencyEditor;
import se.belbezo.newdb.gui.editors.instances.DatabaseInstanceEditor;
import se.belbezo.newdb.gui.editors.parameters.DatabaseDefinitionEditor;
import se.belbezo.newdb.gui.editors.references.DatabaseReferenceEditor;

public class DatabaseEditorManager extends AbstractEditorManager
{
	/**
	 * These values are used only as registration and lookup keys; each must stay distinct so that
	 * no editor class replaces another.
	 */
	private final int TYPE_DEFINITION = 0;
	private final int TYPE_VALUE = 1;
	private final int TYPE_DEPENDENCY = 2;
	private final int TYPE_INSTANCE = 3;
	private final int TYPE_REFERENCE = 4;

	public DatabaseEditorManager()
	{
		installEditor(TYPE_DEFINITION, DatabaseDefinitionEditor.class);
		installEditor(TYPE_INSTANCE, DatabaseInstanceEditor.class);
		installEditor(TYPE_VALUE, DatabaseEntryEditor.class);
		installEditor(TYPE_DEPENDENCY, DatabaseDependencyEditor.class);
		installEditor(TYPE_REFERENCE, DatabaseReferenceEditor.class);
	}

	public IEditor getEditor(Object o)
	{
		// Definition is the default, so null or an object of none of the five checked types gets
		// the definition editor. The first matching check wins, which matters for an object that
		// is an instance of more than one listed type.
		int type = TYPE_DEFINITION;
		if (o instanceof DatabaseDefinition) {
			type = TYPE_DEFINITION;
		} else if (o instanceof DatabaseInstance) {
			type = TYPE_INSTANCE;
		} else if (o instanceof DatabaseEntry) {
			type = TYPE_VALUE;
		} else if (o instanceof DatabaseIndexList) {
			type = TYPE_DEPENDENCY;
		} else if (o instanceof DatabaseReference) {
			type = TYPE_REFERENCE;
		}
		return getEditor(type);
	}
}
