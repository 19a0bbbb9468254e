/*
 * Connects to a database and looks up the distribution arguments named "Lower trunc" and "Upper
 * trunc" in the argument cache, without using the results. It then prints the argument list of
 * each distribution the distribution cache iterates, closing the iterator after the loop ends.
 */
package se.belbezo.newdb.util;

import java.sql.SQLException;

import se.belbezo.newdb.domain.DatabaseDistribution;
import se.belbezo.newdb.domain.sql.AbstractDatabaseIterator;
import se.belbezo.newdb.domain.sql.BelbezoDatabase;

public class UpdateDistributions {

    public static void main(String[] args) throws SQLException {
        BelbezoDatabase database = BelbezoDatabase.getDatabase();
        database.connect("jdbc:sqlserver://dbserver.example:1457;databasename=ecolego_testdbv1", "user", "<password>");
        database.getDistributionArgumentCache().getByName("Lower trunc");
        database.getDistributionArgumentCache().getByName("Upper trunc");
        AbstractDatabaseIterator<DatabaseDistribution> i = database.getDistributionCache().iterate();
        while (i.hasNext()) {
            DatabaseDistribution dist = i.next();
            System.out.println(dist.getArguments());
        }
        i.close();
    }
}
