/*
 * Role whose kind is decided only by its id. The isX checks compare the id with the ROLE_
 * constants, so a stored role must use id 0 for guest, 1 for operator, 2 for reviewer and 3 for
 * administrator. ROLE_NONE (-1) matches no check. The name and description are fixed by the
 * constructor.
 */
package se.belbezo.newdb.domain;

public class DatabaseRole extends AbstractDatabaseObject {

    public static final int ROLE_NONE = -1;
    public static final int ROLE_GUEST = 0;
    public static final int ROLE_OPERATOR = 1;
    public static final int ROLE_REVIEWER = 2;
    public static final int ROLE_ADMINISTRATOR = 3;

    private static final long serialVersionUID = 1692458092235820064L;
    private final String name;
    private final String description;


    public DatabaseRole(final int id, final String name,
            final String description) {
        super(id);
        this.name = name;
        this.description = description;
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


    public boolean isGuest() {
        return getId() == ROLE_GUEST;
    }


    public boolean isOperator() {
        return getId() == ROLE_OPERATOR;
    }


    public boolean isReviewer() {
        return getId() == ROLE_REVIEWER;
    }


    public boolean isAdministrator() {
        return getId() == ROLE_ADMINISTRATOR;
    }
}
