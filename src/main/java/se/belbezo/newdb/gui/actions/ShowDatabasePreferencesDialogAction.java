/*
 * Swing action that opens the shared database preferences dialog instance. The action repository
 * fills in its display properties under the key ShowPreferencesDialogAction.
 */
package se.belbezo.newdb.gui.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import se.belbezo.facilialib.gui.workbench.ActionRepository;
import se.belbezo.newdb.gui.dialogs.DatabasePreferencesDialog;

public class ShowDatabasePreferencesDialogAction extends AbstractAction
{
	public ShowDatabasePreferencesDialogAction()
	{
		ActionRepository.decorate(this, "ShowPreferencesDialogAction");
	}

	public void actionPerformed(ActionEvent ae)
	{
		DatabasePreferencesDialog.getInstance().showDialog();
	}
}
