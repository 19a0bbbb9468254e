/*
 * A callback like Consumer whose accept may throw SQLException.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.SQLException;

public interface SQLConsumer<T> {
  void accept(T t) throws SQLException;
}
