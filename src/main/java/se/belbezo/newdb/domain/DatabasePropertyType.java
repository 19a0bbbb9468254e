/*
 * Value type bound to a database project, which can be changed after construction.
 */
package se.belbezo.newdb.domain;

public class DatabasePropertyType extends DatabaseValueType {

    private DatabaseProject project;

    public <T> DatabasePropertyType(final int id, final DatabaseProject project,
            final Class<T> type,
            final String name, final String description) {
        // The superclass takes the name before the class, while this constructor takes the class
        // first.
        super(id, name, type, description);
        this.project = project;
    }

    public DatabaseProject getProject() {
        return project;
    }

    public void setProject(final DatabaseProject project) {
        this.project = project;
    }
}
