/*
 * Holds one distribution name with its id in the superclass; toString gives the bare name, so a
 * null name shows as null.
 */
package se.belbezo.newdb.domain;

/**
 * The name of a distribution, from tblDistributionNames.
 */
public class DatabaseDistributionName extends AbstractDatabaseObject {
	private static final long serialVersionUID = 3390163427760148023L;
	String name;

	public DatabaseDistributionName(int id, String name) {
		super(id);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
