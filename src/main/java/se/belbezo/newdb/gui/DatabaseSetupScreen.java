/*
 * Modal dialog for editing the SQL Server connection. It splits the stored db.url preference into
 * host, port, database name and authentication mode, lets the user edit these along with a login
 * name and password, and writes all three preferences back on confirm. createComponents builds the
 * fields, attaches one ValidatorHandler to them and fills them through readValues; createView then
 * lays out those same fields, so it depends on them already existing. getURL is the inverse of
 * readValues and is shared by confirm and the Test button.
 */
package se.belbezo.newdb.gui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import se.belbezo.facilialib.gui.component.AbstractDialog;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.util.ChangeHandler;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.facilialib.resources.Resources;
import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.newdb.domain.sql.BelbezoDatabase;

public class DatabaseSetupScreen extends AbstractDialog {
	
	private JTextField hostTF;
	private JTextField databaseTF;
	private JTextField portTF;
	private JComboBox authenticationCB;
	private JTextField nameTF;
	private JPasswordField passwordTF;
	
	public DatabaseSetupScreen(Window databaseLoginScreen) {
		super(databaseLoginScreen,true);
		setTitle(Labels.SETUP);
		getDialog().setSize(400,300);
		getDialog().setIconImage(Resources.getImage("se/belbezo/facilialib/resources/images/db/Icon.png"));
	}

	@Override
	protected JComponent createView() {
		// Seven columns: label, gap, a growing field column, gap, port label, gap, port field.
		// Rows alternate content with 3dlu gaps, and the last row takes the spare height so the
		// form stays at the top.
		FormLayout layout = new FormLayout(
    			"pref, 3dlu, 0dlu:grow, 3dlu, pref,3dlu, pref"
    			,"pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu, pref,3dlu, pref:grow");
    	
    	CellConstraints cc = new CellConstraints();
    	
    	PanelBuilder builder = new PanelBuilder(layout);
    	builder.addLabel(BelbezoLibMessages.getString("DatabaseSetupScreen.DatabaseNameLabel"),cc.xy(1,1));
    	builder.addLabel(BelbezoLibMessages.getString("DatabaseSetupScreen.HostLabel"),cc.xy(1,3));
    	builder.addLabel(Labels.PORT,cc.xy(5,3));
    	// The separator spans all seven columns; the combo box below spans columns 3 to 7 and
    	// keeps its preferred width, aligned left.
    	builder.addSeparator(Labels.AUTHENTICATION,cc.xyw(1,5,7));
    	builder.addLabel(Labels.NAME,cc.xy(1,9));
    	builder.addLabel(Labels.PASSWORD,cc.xy(1,11));
    	
    	
    	builder.add(databaseTF,cc.xy(3,1,"f,c"));
    	builder.add(hostTF,cc.xy(3,3,"f,c"));
    	builder.add(portTF,cc.xy(7,3,"f,c"));
    	builder.add(authenticationCB,cc.xyw(3,7,5,"l,c"));
    	builder.add(nameTF,cc.xy(3,9,"f,b"));
    	builder.add(passwordTF,cc.xy(3,11,"f,b"));
    	getConfirmPanel().add(ComponentFactory.createButton(new TestAction()));
    	return builder.getPanel();
	}
	
	@Override
	protected void createActions() {
		
	}

	@Override
	protected void createComponents() {
		// One handler is registered on every text field's document and on the combo box, so edits
		// and selection changes all reach the same validation.
		ValidatorHandler handler = new ValidatorHandler();
		databaseTF = ComponentFactory.createTextField(20);
		databaseTF.getDocument().addDocumentListener(handler);
		hostTF = ComponentFactory.createTextField(20);
		hostTF.getDocument().addDocumentListener(handler);
		portTF = ComponentFactory.createTextField(4);
		portTF.getDocument().addDocumentListener(handler);
		authenticationCB = ComponentFactory.createComboBox(
				new Object[] {
						BelbezoLibMessages.getString("DatabaseSetupScreen.SQLAuthenticationLabel"),BelbezoLibMessages.getString("DatabaseSetupScreen.WindowsAuthenticationLabel")});
		authenticationCB.addItemListener(handler);
		nameTF = ComponentFactory.createTextField(20);
		nameTF.getDocument().addDocumentListener(handler);
		passwordTF = ComponentFactory.createPasswordField(20);
		passwordTF.getDocument().addDocumentListener(handler);
		
		// Runs after the listeners are attached, so the setText calls in readValues also trigger
		// validation and the enabling of the name and password fields.
		readValues();
		
		super.createComponents();
	}

	private void readValues() {
		String url = Resources.getStringPreference("db.url");
		// The marker matches exactly what getURL appends, so the mode round-trips; index 1 is the
		// second combo entry, the Windows authentication label.
		boolean windowsAuth = url.contains("integratedSecurity=true;"); //$NON-NLS-1$
		String dbName = StringUtil.substring(url,"databasename=",";"); //$NON-NLS-1$ //$NON-NLS-2$
			
		int hostAndPortBegin = url.indexOf("jdbc:sqlserver://")+17;
		int hostAndPortEnd = url.indexOf("databasename")-1;
		
		if(hostAndPortBegin>=0&&hostAndPortEnd>=0) {
			String hostAndPort = url.substring(hostAndPortBegin,hostAndPortEnd);
			
			int portBegin = hostAndPort.indexOf(":"); //$NON-NLS-1$
			String host;
			String port;
			if(portBegin!=-1) {
				host = hostAndPort.substring(0,portBegin);
				port = hostAndPort.substring(portBegin+1);
			}
			else {
				host = hostAndPort;
				port = null;
			}
			
			authenticationCB.setSelectedIndex(windowsAuth?1:0);
			hostTF.setText(host!=null?host:""); //$NON-NLS-1$
			try {
				portTF.setText(port!=null?port:""); //$NON-NLS-1$
			}
			catch(Exception p) {
				
			}
			databaseTF.setText(dbName!=null?dbName:""); //$NON-NLS-1$
			
			String serverLogin = Resources.getStringPreference("db.server.username");
			String serverPasswd = Resources.getStringPreference("db.server.password");
			
			nameTF.setText(serverLogin);
			passwordTF.setText(serverPasswd);
		}
	}

	@Override
	public void confirm() {
		// The URL is rebuilt from the fields; name and password are stored even while integrated
		// authentication has them disabled.
		Resources.putStringPreference("db.url",getURL());
		Resources.putStringPreference("db.server.username",nameTF.getText());
		Resources.putStringPreference("db.server.password",passwordTF.getText());
		super.confirm();
	}
		
	private String getURL() {
		String databaseName = databaseTF.getText();
		String host = hostTF.getText();
		String port = portTF.getText();
		boolean integrated = authenticationCB.getSelectedIndex() == 1;
		
		StringBuilder buffer = new StringBuilder("jdbc:sqlserver://");
		buffer.append(host);
		if(!StringUtil.isEmpty(port)) {
			buffer.append(':').append(port);
		}
		buffer.append(";databasename=").append(databaseName).append(";");  //$NON-NLS-1$ //$NON-NLS-2$
		if(integrated) {
			buffer.append("integratedSecurity=true;"); //$NON-NLS-1$
		}

		return buffer.toString();
	}

	private class ValidatorHandler implements ChangeHandler {

		/**
		 * OK is enabled only when database name and host are non-empty and the port is empty or
		 * parses as an int; 14a3 disables it, an empty port does not.
		 */
		public void changeOccured() {
			boolean nameSet = databaseTF.getDocument().getLength()>0;
			boolean hostSet = hostTF.getDocument().getLength()>0;
			String port = portTF.getText();
			boolean portSet = true;
			if(!StringUtil.isEmpty(port)) {
				try {
					Integer.parseInt(port);
				}
				catch(Exception p) {
					portSet = false;
				}
			}
			
			// Integrated authentication takes no login, so name and password are disabled while
			// index 1 is selected; their text is kept.
			if(authenticationCB.getSelectedIndex()==1) {
				nameTF.setEnabled(false);
				passwordTF.setEnabled(false);
			}
			else {
				nameTF.setEnabled(true);
				passwordTF.setEnabled(true);
			}
			
			boolean ok = nameSet&&hostSet&&portSet;
			setOkEnabled(ok);
		}
		
	}

	private class TestAction extends AbstractAction {

		/**
		 * Constructor for TestAction.
		 */
		public TestAction() {
			super(BelbezoLibMessages.getString("DatabaseSetupScreen.TestConnectionButton"));
		}

		/**
		 *
		 * @see java.awt.event.ActionListener#actionPerformed(ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			// Tests the values currently typed, not the saved preferences.
			String url = getURL();
			boolean success = false;
			String message = ""; //$NON-NLS-1$
			try {
				success = BelbezoDatabase.test(url,nameTF.getText(),passwordTF.getText());
				// A false return uses the localized login failure text; an exception's own message
				// replaces it.
				if(!success) {
					message = BelbezoLibMessages.getString("DatabaseSetupScreen.FailedToLoginErrorMessage");
				}
			}
			catch(Exception ex) {
				message = ex.getMessage();
			}
			
			if(!success) {
				Dialogs.error(getDialog(),message);
			}
			else {
				Dialogs.message(getDialog(),BelbezoLibMessages.getString("DatabaseSetupScreen.ConnectionSuccessLabel"));
			}
		}

	}

}
