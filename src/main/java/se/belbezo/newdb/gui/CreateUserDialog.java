/*
 * A modal dialog that collects login, password, name, organisation, email and a system-admin flag,
 * and creates the user through the shared database model on confirm. createComponents builds the
 * fields, and one validation handler watches only login and name, the two required fields.
 * createView places each label and field on its own row.
 */
package se.belbezo.newdb.gui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;

import se.belbezo.facilialib.gui.component.AbstractDialog;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.util.ChangeHandler;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.newdb.domain.DefaultDatabaseModel;

public class CreateUserDialog extends AbstractDialog
{

	JTextField loginTF;
	JTextField passwordTF;
	JTextField nameTF;
	JTextField orgTF;
	JTextField emailTF;
	JCheckBox godCB;

	public CreateUserDialog(JDialog dialog)
	{
		super(dialog, true);
		setTitle(BelbezoLibMessages.getString("CreateUserDialog.Title")); //$NON-NLS-1$
	}

	protected JComponent createView()
	{
		CellConstraints cc = new CellConstraints();
		FormLayout layout =
				new FormLayout("pref,3dlu,100dlu:grow",
						"pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,0dlu:grow");
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		builder.addLabel(Labels.LOGIN, cc.xy(1, 1, "r,f")); //$NON-NLS-1$
		builder.add(loginTF, cc.xy(3, 1, "f,f")); //$NON-NLS-1$
		builder.addLabel(Labels.PASSWORD, cc.xy(1, 3, "r,f")); //$NON-NLS-1$
		builder.add(passwordTF, cc.xy(3, 3, "f,f")); //$NON-NLS-1$
		builder.addLabel(Labels.NAME, cc.xy(1, 5, "r,f")); //$NON-NLS-1$
		builder.add(nameTF, cc.xy(3, 5, "f,f")); //$NON-NLS-1$
		builder.addLabel(Labels.ORGANISATION, cc.xy(1, 7, "r,f")); //$NON-NLS-1$
		builder.add(orgTF, cc.xy(3, 7, "f,f")); //$NON-NLS-1$
		builder.addLabel(Labels.EMAIL, cc.xy(1, 9, "r,f")); //$NON-NLS-1$
		builder.add(emailTF, cc.xy(3, 9, "f,f")); //$NON-NLS-1$
		builder.addLabel(
				BelbezoLibMessages.getString("CreateUserDialog.SystemAdminLabel"), cc.xy(1, 11, "r,f")); //$NON-NLS-1$ //$NON-NLS-2$
		builder.add(godCB, cc.xy(3, 11, "f,f")); //$NON-NLS-1$
		return builder.getPanel();
	}

	@Override
	protected void createComponents()
	{

		// One handler instance serves both documents, so OK is re-evaluated when either login or
		// name changes. The other fields never affect OK.
		ValidationHandler handler = new ValidationHandler();
		loginTF = ComponentFactory.createTextField();
		loginTF.getDocument().addDocumentListener(handler);
		nameTF = ComponentFactory.createTextField();
		nameTF.getDocument().addDocumentListener(handler);
		passwordTF = ComponentFactory.createTextField();
		emailTF = ComponentFactory.createTextField();
		orgTF = ComponentFactory.createTextField();
		godCB = ComponentFactory.createCheckBox();
	}

	@Override
	public void confirm()
	{

		String login = loginTF.getText();
		String password = passwordTF.getText();
		String name = nameTF.getText();
		String email = emailTF.getText();
		String org = orgTF.getText();
		// The checkbox state becomes the last argument of addUser, which marks the new user as a
		// system administrator.
		boolean god = godCB.isSelected();

		// Both login and name must be non-empty; otherwise confirm does nothing and the dialog
		// stays as it is.
		if (!StringUtil.isEmpty(login) && !StringUtil.isEmpty(name)) {
			try
			{
				DefaultDatabaseModel.getModel().addUser(login, password, name,
						org, email, god);
				super.confirm();
			}
			catch (Exception e)
			{
				// On failure, a localized message is shown with the exception and super.confirm is
				// skipped.
				exception(
						BelbezoLibMessages.getString("CreateUserDialog.FailedToCreateErrorMessage"), e); //$NON-NLS-1$
			}
		}
	}

	private class ValidationHandler implements ChangeHandler
	{

		public void changeOccured()
		{
			// OK is enabled only when both name and login have at least one character.
			setOkEnabled(nameTF.getText().length() > 0
					&& loginTF.getText().length() > 0);
		}

	}
}
