package se.belbezo.newdb.domain;

/**
 * One index of an index list. Shown by its name.
 */
public class DatabaseIndex extends AbstractDatabaseObject {
	private static final long serialVersionUID = -1702291830675960125L;
	String name;
	String symbol;
	String description;

	public DatabaseIndex(int id, String name, String symbol, String description) {
		super(id);
		this.name = name;
		this.symbol = symbol;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
