/*
 * Callback receiving DatabaseEvent notifications describing database changes.
 */
package se.belbezo.newdb.domain;

public interface DatabaseListener {
    void databaseChanged(DatabaseEvent e);
}
