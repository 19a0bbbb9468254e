/*
 * Keeps one shared preferences dialog, created on first request. It holds a database page and a
 * version-control page, each keyed by a label constant, and the database page opens by default.
 */
package se.belbezo.newdb.gui.dialogs;

import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.workbench.preferences.PreferencesDialog;
import se.belbezo.facilialib.gui.workbench.preferences.SubversionPreferencesView;
import se.belbezo.newdb.gui.workbench.preferences.DatabasePreferencesView;

/**
 * A basic dialog for modifying preferences.
 * 
 * 
 */
public class DatabasePreferencesDialog extends PreferencesDialog {
    
    public static final String DATABASE = Labels.DATABASE;
    public static final String SUBVERSION = Labels.SUBVERSION;
    
    private static DatabasePreferencesDialog dialog;
    /**
     * Singleton.
     * @return {@link DatabasePreferencesDialog}
     */
    public static DatabasePreferencesDialog getInstance() {
        if (dialog == null) {
            // Later calls return this same dialog, so state held by its views carries over between
            // uses.
            dialog = new DatabasePreferencesDialog();
        }
        return dialog;
    }

    protected String getDefaultPage() {
        return DATABASE;
    }
    
    public void addViews() {
        addView(DATABASE,  new DatabasePreferencesView());
        addView(SUBVERSION, new SubversionPreferencesView());
    }
}
