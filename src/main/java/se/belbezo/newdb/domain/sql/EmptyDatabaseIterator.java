/*
 * Iterator that yields nothing: setup and close do nothing, prepareStatement returns no statement,
 * and processEntry returns null.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class EmptyDatabaseIterator<T> extends AbstractDatabaseIterator<T> {

	@Override
	protected synchronized void setup() throws SQLException {}

	@Override
	public synchronized void close() throws SQLException {}

	@Override
	protected PreparedStatement prepareStatement() throws SQLException { return null; }

	@Override
	protected T processEntry() throws SQLException { return null; }

}
