/*
 * A modal dialog that collects a project name and description and adds the project through the
 * shared database model on confirm. createComponents builds the two fields and attaches a listener
 * that enables OK only while the name has text. createView lays the fields out and reads them, so
 * it relies on createComponents having run first.
 */
package se.belbezo.newdb.gui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import se.belbezo.facilialib.gui.component.AbstractDialog;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.util.ChangeHandler;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.newdb.domain.DefaultDatabaseModel;

public class CreateProjectDialog extends AbstractDialog
{

	JTextField nameTF;
	JTextArea descTA;

	public CreateProjectDialog(JDialog dialog)
	{
		super(dialog, true);
		setTitle(BelbezoLibMessages.getString("CreateProjectDialog.CreateProjectDialogTitle")); //$NON-NLS-1$
	}

	protected JComponent createView()
	{
		CellConstraints cc = new CellConstraints();
		// Columns hold the label, a gap and a growing field; rows hold the name, a gap and a
		// description area that grows.
		FormLayout layout =
				new FormLayout(
						"pref,3dlu,100dlu:grow", "pref,3dlu,100dlu:grow");
		PanelBuilder builder = new PanelBuilder(layout);
		builder.setDefaultDialogBorder();
		builder.addLabel(Labels.NAME, cc.xy(1, 1, "r,f"));
		builder.add(nameTF, cc.xy(3, 1, "f,f"));
		builder.addLabel(Labels.DESCRIPTION, cc.xy(1, 3, "r,t"));
		builder.add(
				ComponentFactory.createScrollPane(descTA), cc
						.xy(3, 3, "f,f"));
		return builder.getPanel();
	}

	@Override
	protected void createComponents()
	{
		nameTF = ComponentFactory.createTextField();
		nameTF.getDocument().addDocumentListener(new ValidationHandler());
		descTA = ComponentFactory.createTextArea();
	}

	@Override
	public void confirm()
	{
		String name = nameTF.getText();

		// With an empty name nothing happens. super.confirm is reached only after addProject
		// succeeds; on failure the exception is passed to exception().
		if (!StringUtil.isEmpty(name)) {
			try
			{
				DefaultDatabaseModel.getModel().addProject(nameTF.getText(),
						descTA.getText());
				super.confirm();
			}
			catch (Exception e)
			{
				exception(e);
			}
		}
	}

	private class ValidationHandler implements ChangeHandler
	{

		public void changeOccured()
		{
			// Any non-zero length enables OK, even if the text is only spaces.
			setOkEnabled(nameTF.getText().length() > 0);
		}

	}
}
