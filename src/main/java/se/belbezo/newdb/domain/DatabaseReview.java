/*
 * One review of a database instance: who reviewed it, when, and whether it was accepted and
 * closed. The static PropertyInfo descriptors give each of these properties a key, a label and a
 * type. DATE is typed with java.sql.Date, matching the imported Date used for the field.
 */
package se.belbezo.newdb.domain;

import java.sql.Date;

import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.math.common.PropertyInfo;

public class DatabaseReview extends AbstractDatabaseObject {

    public static final PropertyInfo<DatabaseUser> REVIEWER = new PropertyInfo<DatabaseUser>(
            "reviewer", "Reviewer", DatabaseUser.class, Labels.USER);
    public static final PropertyInfo<Date> DATE = new PropertyInfo<Date>("date",
            Labels.DATE, Date.class, Labels.DATE);
    public static final PropertyInfo<Boolean> ACCEPTED = new PropertyInfo<Boolean>(
            "accepted", "Approved", Boolean.class, Labels.ACCEPT);
    public static final PropertyInfo<Boolean> CLOSED = new PropertyInfo<Boolean>(
            "closed", "Closed", Boolean.class, "Closed");

    private static final long serialVersionUID = -5350061719920308107L;

    DatabaseInstance instance;
    DatabaseUser reviewer;
    Date date;
    /**
     * Boolean objects rather than primitives, so accepted and closed can hold null.
     */
    Boolean accepted;
    Boolean closed;

    public DatabaseReview(final int id, final DatabaseInstance instance,
            final DatabaseUser reviewer, final Date date,
            final Boolean isAccepted, final Boolean closed) {
        super(id);
        this.instance = instance;
        this.reviewer = reviewer;
        this.date = date;
        accepted = isAccepted;
        this.closed = closed;
    }

    public DatabaseInstance getInstance() {
        return instance;
    }

    public void setInstance(final DatabaseInstance instance) {
        this.instance = instance;
    }

    public DatabaseUser getReviewer() {
        return reviewer;
    }

    public void setReviewer(final DatabaseUser reviewer) {
        this.reviewer = reviewer;
    }

    public Date getDate() {
        return date;
    }

    /**
     * May return null, and unboxing that null in a condition throws NullPointerException.
     */
    public Boolean isAccepted() {
        return accepted;
    }

    public void setDate(final Date date) {
        this.date = date;
    }

    public void setAccepted(final Boolean isAccepted) {
        accepted = isAccepted;
    }

    /**
     * Same as isAccepted: may be null, so unboxing it directly can throw.
     */
    public Boolean isClosed() {
        return closed;
    }

    public void setClosed(final Boolean closed) {
        this.closed = closed;
    }
}
