/*
 * Logs in to the database on a background worker while the borderless progress dialog shows its
 * progress, then opens the view chosen by the admin flag. The constructor hands the progress
 * dialog a worker that holds the login name, password and flag. The worker's login call runs in
 * doInBackground, off the event thread. Afterwards done reads the result and either obtains the
 * workbench or shows the administrator dialog.
 */
package se.belbezo.newdb.gui.dialogs;

import se.belbezo.facilialib.gui.util.ReportingSwingWorker;
import se.belbezo.facilialib.gui.util.dialogs.Dialogs;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.newdb.domain.DefaultDatabaseModel;
import se.belbezo.newdb.gui.DatabaseAdministratorDialog;
import se.belbezo.newdb.gui.DatabaseWorkbench;

/**
 * Attempts to initialize the database in the background with a visual progress.
 * Errors are displayed if login fails. After login preselected view is
 * displayed (either the DatabaseWorkbench or the DatabaseAdministratorDialog)
 * 
 */
public class DatabaseInitializer extends DatabaseProgressDialog {

    public DatabaseInitializer(String login, String pass, boolean admin) {
        super(new InitializerWorker(login, pass, admin));

    }

    private static class InitializerWorker extends ReportingSwingWorker<Boolean, Void> {
        String name, password;
        boolean admin;

        public InitializerWorker(String login, String pass, boolean admin) {
            this.name = login;
            this.password = pass;
            this.admin = admin;
        }

        @Override
        protected Boolean doInBackground() throws Exception {
            // The worker's own progress support goes to login, so the login can report its
            // progress through the worker.
            boolean ok = DefaultDatabaseModel.getModel().login(name, password, getProgressSupport());
            return ok;
        }

        @Override
        public void done() {

            try {
                // get rethrows an exception from doInBackground wrapped, so a failed connection is
                // shown by the catch below. A false result opens nothing and shows no message.
                boolean ok = get();
                if (ok) {
                    if (!admin) {
                        // The returned workbench is not kept, so the call is made only for its
                        // effect.
                        DatabaseWorkbench.getWorkbench();
                    } else {
                        DatabaseAdministratorDialog daDialog = new DatabaseAdministratorDialog();
                        daDialog.showDialog();
                    }
                }

            } catch (Exception e) {
                Dialogs.exception(BelbezoLibMessages.getString("DatabaseInitializer.FailedToConnectErrorMessage"), e); //$NON-NLS-1$
            }
        }
    }
}
