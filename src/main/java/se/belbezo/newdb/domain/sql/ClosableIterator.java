/*
 * An Iterator that can also be closed; close may throw any exception.
 */
package se.belbezo.newdb.domain.sql;

import java.util.Iterator;

public interface ClosableIterator<T> extends Iterator<T> {
	public void close() throws Exception;
}
