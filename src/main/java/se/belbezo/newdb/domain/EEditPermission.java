/*
 * Three edit permission constants with no fields or behaviour.
 */
package se.belbezo.newdb.domain;

public enum EEditPermission {
    OPEN, COMMENTS_ONLY, LOCKED;

}
