/*
 * Login dialog that collects a user name and password, prefilled from stored preferences, and
 * shows which project or database the login targets. readValues fills the fields from preferences
 * during component creation and again after the setup dialog closes. confirm saves the remember
 * flag, saves the credentials when that flag is set, and captures name and password for callers to
 * read through getName and getPassword. OK is enabled only while the name field has text, and
 * cancelling before the workbench frame exists ends the application.
 */
package se.belbezo.newdb.gui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.painter.AbstractLayoutPainter;
import org.jdesktop.swingx.painter.ImagePainter;

import se.belbezo.facilialib.gui.component.AbstractDialog;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.util.ChangeHandler;
import se.belbezo.facilialib.gui.util.GUIUtil;
import se.belbezo.facilialib.gui.workbench.Workbench;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.facilialib.resources.Resources;
import se.belbezo.facilialib.util.StringUtil;

/**
 * A login screen intended for logging in to a database
 * 
 * @ThreadSafety Swing
 */
public class DatabaseLoginScreen extends AbstractDialog {
    /**
     * Action key: registered in createActions and looked up in createView for the setup button.
     */
    private static final String ACTION_SETUP = "setup";
    private JTextField nameTF;
    private JPasswordField passwordTF;
    private JCheckBox rememberCB;
    private JLabel errorL;
    private JLabel databaseL;
    /**
     * Set only in confirm, so name and pass stay null when the dialog is cancelled.
     */
    private String name;
    private String pass;

    private JXPanel logoL;
    /**
     * Chosen in createComponents and applied to the whole content pane in createContentPane, so
     * components must be created before the content pane.
     */
    private Font font;

    public DatabaseLoginScreen() {
        super(null, true, true);
        setTitle(Labels.LOGIN);
        getDialog().setIconImage(Resources.getImage("se/belbezo/facilialib/resources/images/db/Icon.png"));
        getDialog().setSize(500, 240);
    }

    protected JComponent createView() {
        // Column 1 holds no component, leaving a fixed 200px strip beside the form, which sits in
        // columns 3 to 5; odd rows carry content, even rows are 3dlu gaps, and row 11 grows to
        // absorb extra height.
        FormLayout layout = new FormLayout("200px,3dlu,0dlu:grow, 3dlu, pref",
                "pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,pref:grow,3dlu,pref");
        
        CellConstraints cc = new CellConstraints();
        PanelBuilder builder = new PanelBuilder(layout);
        
        builder.addLabel(Labels.NAME, cc.xy(3, 1));
        builder.addLabel(Labels.PASSWORD, cc.xy(3, 5));
        builder.add(nameTF, cc.xyw(3, 3, 3, "f,c"));
        builder.add(passwordTF, cc.xyw(3, 7, 3, "f,c"));
        builder.add(rememberCB, cc.xy(3, 9, "l,t"));
        builder.add(databaseL, cc.xyw(3, 11, 3, "c,c"));
        // The error text shares row 11 with the database label, pinned to the bottom right of
        // column 5.
        builder.add(errorL, cc.xy(5, 11, "r,b"));

        // The setup button is added unless the preference is explicitly true; a missing preference
        // counts as setup enabled.
        Boolean disableSetup = Resources.getBooleanPreference("db.disableSetup");
        if (disableSetup == null || !disableSetup) {
            getConfirmPanel().addCenterButton(ComponentFactory.createButton(getActionMap().get(ACTION_SETUP)));
        }
        builder.add(getConfirmPanel(), cc.xyw(3, 13, 3, "c,b"));
        builder.setDefaultDialogBorder();
        
        return builder.getPanel();
    }

    protected JComponent createContentPane() {
        // Main Panel
        JXPanel mainP = new JXPanel(new BorderLayout());

        // Set image
        ImagePainter painter = new ImagePainter(
                Resources.getImage("se/belbezo/facilialib/resources/images/db/LoginBackground.png"));
        painter.setHorizontalAlignment(AbstractLayoutPainter.HorizontalAlignment.LEFT);
        mainP.setBackground(Color.green);
        // The background image is painted left-aligned behind the form, and the form is made
        // non-opaque so the image shows through it.
        mainP.setBackgroundPainter(painter);
        mainP.setOpaque(true);
        
        JPanel view = (JPanel) createView();
        view.setOpaque(false);
        mainP.add(view);

        GUIUtil.setFont(font, mainP);
        
        return mainP;
    }

    @Override
    protected void createActions() {
        getActionMap().put(ACTION_SETUP, new SetupAction());
    }
    
    @Override
    protected void createComponents() {
        super.createComponents();
        
        List<String> fontNames = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames());
        // Uses Century Gothic when it is installed, otherwise the logical Dialog font, at 12pt
        // plain.
        String fontName = Font.DIALOG;
        String centuryGothic = "Century Gothic";
        if (fontNames.contains(centuryGothic)) {
            fontName = centuryGothic;
        }
        font = new Font(fontName, Font.PLAIN, 12);
        
        nameTF = ComponentFactory.createTextField(20);
        // Only the name field is validated, so an empty password still allows OK.
        nameTF.getDocument().addDocumentListener(new ValidatorHandler());
        passwordTF = ComponentFactory.createPasswordField(20);
        rememberCB = ComponentFactory.createCheckBox(BelbezoLibMessages
                .getString("DatabaseLoginScreen.RememberMeButton"));
        rememberCB.setOpaque(false);
        errorL = ComponentFactory.createLabel();
        errorL.setForeground(Color.red);
        errorL.setHorizontalAlignment(SwingConstants.RIGHT);
        databaseL = ComponentFactory.createLabel();
        
        getConfirmPanel().setOpaque(false);
        
        // Runs last because it fills the fields created above.
        readValues();
    }

    @Override
    public void showDialog() {
        // Queued before the call to super.showDialog so the request runs once the dialog is being
        // shown, giving the OK button the initial focus.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                getConfirmPanel().getOkButton().requestFocusInWindow();
            }
        });

        super.showDialog();
    }

    public void setError(String error) {
        errorL.setText(error);
    }

    private void readValues() {
        String url = Resources.getStringPreference("db.url");
        String name = Resources.getStringPreference("db.username");
        String password = Resources.getStringPreference("db.password");
        Boolean remember = Resources.getBooleanPreference("db.remember");
        String project = Resources.getStringPreference("db.project");

        // A stored project name takes precedence over the name derived from the database URL.
        if (project.isEmpty()) {
            databaseL.setText(getDatabaseName(url));
        } else {
            databaseL.setText(project);
        }
        nameTF.setText(name);
        // Validated explicitly so the OK state matches the prefilled name even when setText
        // produced no document event, as with an empty name.
        new ValidatorHandler().changeOccured();
        passwordTF.setText(password);
        // A missing remember preference counts as unchecked.
        rememberCB.setSelected(remember != null && remember);
    }

    public static String getDatabaseName(String url) {
        if (url == null) {
            return "";
        }
        String host = getHost(url);
        String name = getName(url);

        if (!StringUtil.isEmpty(host) && !StringUtil.isEmpty(name)) {
            return name + "@" + host;
        }

        return null;
    }

    private static String getName(String url) {
        return StringUtil.substring(url, "databasename=", ";");
    }

    private static String getHost(String url) {
        return StringUtil.substring(url, "jdbc:sqlserver://", ";");
    }

    @Override
    public void confirm() {
        // The remember flag is always saved, but credentials are written only when it is checked,
        // so unchecking leaves earlier stored values in place.
        Resources.putBooleanPreference("db.remember", rememberCB.isSelected());

        if (rememberCB.isSelected()) {
            Resources.putStringPreference("db.username", nameTF.getText());
            Resources.putStringPreference("db.password", passwordTF.getText());
        }

        // Captured regardless of the remember flag, so getName and getPassword return what was
        // typed.
        name = nameTF.getText();
        pass = passwordTF.getText();

        super.confirm();
    }

    @Override
    public void cancel() {
        // Cancelling the login at start, before the workbench is made, terminates the application
        if (Workbench.getFrame() == null) {
            // Exits with status 0 at once; super.cancel is not reached in this case.
            System.exit(0);
        }
        super.cancel();
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return pass;
    }

    /**
     * Enables OK only while the name field's document has at least one character.
     */
    private class ValidatorHandler implements ChangeHandler {
        public void changeOccured() {
            setOkEnabled(nameTF.getDocument().getLength() > 0);
        }
    }

    private class SetupAction extends AbstractAction {
        public SetupAction() {
            super(Labels.dottify(Labels.SETUP));
        }

        public void actionPerformed(ActionEvent e) {
            // The setup dialog is owned by this dialog; readValues runs afterwards so changed URL,
            // project or stored credentials appear in this screen.
            DatabaseSetupScreen screen = new DatabaseSetupScreen(getDialog());
            screen.showDialog();
            readValues();
        }
    }
}
