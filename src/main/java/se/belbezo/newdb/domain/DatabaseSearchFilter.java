/*
 * Search criteria: text, strictness, dependencies, tags, usability types and a per-object accept
 * test.
 */
package se.belbezo.newdb.domain;

public interface DatabaseSearchFilter<T extends AbstractDatabaseObject> {
    boolean isStrict();

    String getText();

    DatabaseIndexList[] getDependencies();

    DatabaseTag[] getTags();

    DatabaseUsabilityType[] getUsabilityTypes();

    boolean accept(final T object);
}
