/*
 * Distribution argument: the id, name, Java type and description come from DatabaseValueType, this
 * class adds a symbol, and toString shows the name.
 */
package se.belbezo.newdb.domain;

public class DatabaseDistributionArgument extends DatabaseValueType {
	private static final long serialVersionUID = -3970704455795151279L;
	String symbol;

	public DatabaseDistributionArgument(int id, String name, Class<?> type, String symbol, String description) {
		super(id, name, type, description);
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}

	@Override
	public String toString() {
		return name.toString();
	}

}
