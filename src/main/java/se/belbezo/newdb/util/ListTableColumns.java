/*
 * Connects through BelbezoDatabase and prints the label of every column of tblReviews, one per
 * line, followed by a blank line.
 */
package se.belbezo.newdb.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import se.belbezo.newdb.domain.sql.BelbezoDatabase;

public class ListTableColumns {

    public static void main(String[] args) throws SQLException {
        BelbezoDatabase database = BelbezoDatabase.getDatabase();
        database.connect("jdbc:sqlserver://dbserver.example:1457;databasename=predoTest", "user", "<password>");
        Connection con = database.getConnection();
        Statement statement = con.createStatement();
        ResultSet rs = con.createStatement().executeQuery("SELECT * from tblReviews");
        // The labels come from the result set's metadata, so the row this moves to is never read.
        rs.next();
        int columnCount = rs.getMetaData().getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            System.out.println(rs.getMetaData().getColumnLabel(i));
        }
        statement.close();
        System.out.println();
    }
}
