/*
 * Read-only record of one logged event: the id of the related object, the event type, text, user
 * and date, all fixed by the constructor.
 */
package se.belbezo.newdb.domain;

import java.util.Date;

public class DatabaseHistory extends AbstractDatabaseObject {

    int relatedId;
    DatabaseEventType eventType;
    String text;
    DatabaseUser user;
    /**
     * Returned as the same mutable Date object, so a caller that changes it changes this record.
     */
    Date date;

    public DatabaseHistory(final int id, final int relatedId,
            final DatabaseEventType eventType, final String text,
            final DatabaseUser user, final Date date) {
        super(id);
        this.relatedId = relatedId;
        this.eventType = eventType;
        this.text = text;
        this.user = user;
        this.date = date;
    }

    public int getRelatedId() {
        return relatedId;
    }

    public DatabaseEventType getEventType() {
        return eventType;
    }

    public String getText() {
        return text;
    }

    public DatabaseUser getUser() {
        return user;
    }

    public Date getDate() {
        return date;
    }
}
