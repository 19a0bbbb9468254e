/*
 * Walks a query's rows one step ahead. setup runs the statement that a subclass supplies through
 * prepareStatement and turns the first row into nextEntry with processEntry. next hands out the
 * held entry while converting the following row. Passing the last row closes the result set and
 * statement. setup must run before hasNext or next.
 */
package se.belbezo.newdb.domain.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import se.belbezo.newdb.util.DatabaseUtil;

public abstract class AbstractDatabaseIterator<T> implements ClosableIterator<T>
{
    PreparedStatement s;

    ResultSet rs;

    T nextEntry;

    protected abstract PreparedStatement prepareStatement() throws SQLException;

    protected abstract T processEntry() throws SQLException;

    protected synchronized void setup() throws SQLException
    {
        System.out.println("Search started");
        if (DatabaseUtil.isClosedOrNull(s)) {
            s = prepareStatement();
        }
        rs = s.executeQuery();
        // With no rows, nextEntry stays null, so hasNext is false from the start.
        if (rs.next()) {
            nextEntry = processEntry();
        }
    }

    @Override
    public synchronized void close() throws SQLException
    {
        System.out.println("Search ended");
        rs.close();
        // Each iterator prepares a statement of its own in setup, so it is closed here with its
        // rows.
        s.close();

    }

    @Override
    public boolean hasNext()
    {
        // The end is signalled only by a null look-ahead, so a processEntry that returns null
        // would end iteration early.
        return nextEntry != null;
    }

    @Override
    public synchronized T next()
    {
        try {
            T currentEntry = nextEntry;
            if (rs.next()) {
                nextEntry = processEntry();
            }
            else {
                nextEntry = null;
                close();
            }
            return currentEntry;
        }
        catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove()
    {
        // Do nothing
    }

}
