/*
 * Describes a distribution by name, version, full name, symbol and description, with an argument
 * list fixed at construction; arguments can be looked up by name.
 */
package se.belbezo.newdb.domain;

import java.util.List;

public class DatabaseDistribution extends AbstractDatabaseObject {
	private static final long serialVersionUID = -7062996839881009232L;
	DatabaseDistributionName name;
	int version;
	String fullName;
	String symbol;
	String description;
	private final List<DatabaseDistributionArgument> arguments;

	public DatabaseDistribution(int id, DatabaseDistributionName name, int version, String fullName, String symbol, String description, List<DatabaseDistributionArgument> args) {
		super(id);
		this.name = name;
		this.version = version;
		this.fullName = fullName;
		this.symbol = symbol;
		this.description = description;
		// The list is stored by reference; final fixes only the reference, so its contents can
		// still change.
		arguments = args;
	}
	public List<DatabaseDistributionArgument> getArguments() {
		return arguments;
	}
	public DatabaseDistributionName getName() {
		return name;
	}
	public int getVersion() {
		return version;
	}
	public String getFullName() {
		return fullName;
	}
	public String getSymbol() {
		return symbol;
	}
	public String getDescription() {
		return description;
	}
	@Override
	public String toString() {
		// A name must be set, since toString calls it directly.
		return name.toString();
	}
	public DatabaseDistributionArgument getArgument(String argumentName) {
		// Linear scan that returns the first argument whose name matches exactly, or null.
		for (DatabaseDistributionArgument arg : arguments) {
			if (arg.getName().equals(argumentName))
				return arg;
		}
		return null;
	}
}
