package se.belbezo.newdb.domain;

/**
 * A user account of tblUsers. A god user is a system administrator.
 */
public class DatabaseUser extends AbstractDatabaseObject implements Comparable<DatabaseUser> {
	private static final long serialVersionUID = -4275043460951772818L;
	String login;
	String password;
	String name;
	String organisation;
	String email;
	boolean activeAccount;
	boolean god;

	public DatabaseUser(int id, String login, String password, String name, String organisation, String email,
		boolean activeAccount, boolean god) {
		super(id);
		this.login = login;
		this.password = password;
		this.name = name;
		this.organisation = organisation;
		this.email = email;
		this.activeAccount = activeAccount;
		this.god = god;
	}

	public String getLogin() {
		return login;
	}

	public String getName() {
		return name;
	}

	public String getOrganisation() {
		return organisation;
	}

	public String getEmail() {
		return email;
	}

	public boolean getActiveAccount() {
		return activeAccount;
	}

	public boolean isGod() {
		return god;
	}

	/**
	 * Orders by name, then by id, so two users with the same name stay apart in a sorted set. A
	 * null name sorts as the empty name.
	 */
	@Override
	public int compareTo(DatabaseUser o) {
		String n1 = name != null ? name : "";
		String n2 = o.name != null ? o.name : "";
		int c = n1.compareTo(n2);
		return c != 0 ? c : Integer.compare(getId(), o.getId());
	}

	@Override
	public String toString() {
		return name;
	}
}
