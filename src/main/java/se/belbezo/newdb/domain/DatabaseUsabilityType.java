/*
 * Lifecycle state of an instance, given by a numeric id with a name and description. Each isX
 * predicate tests only the id against the constants 0 to 5, so the name and description never
 * affect them. The class does not override equals, so two objects with the same id are unequal.
 * This matters because DatabaseInstance.equals compares usability types with equals.
 */
package se.belbezo.newdb.domain;

import java.io.Serializable;

public class DatabaseUsabilityType implements Serializable {

    private static final long serialVersionUID = 5629986510589390746L;
    public static final int DELETED = 0;
    public static final int DRAFT = 1;
    public static final int UNDER_REVISION = 2;
    public static final int RETURNED_FROM_REVISION = 3;
    public static final int REJECTED = 4;
    public static final int ACCEPTED = 5;


    public boolean isDeleted() {
        return id == DELETED;
    }


    public boolean isDraft() {
        return id == DRAFT;
    }


    public boolean isUnderRevision() {
        return id == UNDER_REVISION;
    }


    public boolean isReturnedFromRevision() {
        return id == RETURNED_FROM_REVISION;
    }


    public boolean isRejected() {
        return id == REJECTED;
    }


    public boolean isAccepted() {
        return id == ACCEPTED;
    }


    int id;
    String name;
    String description;


    public DatabaseUsabilityType(final int id, final String name,
            final String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }


    /**
     * @return the id
     */
    public int getId() {
        return id;
    }


    /**
     * @return the name
     */
    public String getName() {
        return name;
    }


    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }


    @Override
    public String toString() {
        return name;
    }
}
