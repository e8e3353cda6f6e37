/*
 * Server restriction levels; ServerInfo treats RESTRICTED and LOCKED as read-only.
 */
package t3.model;

public enum RestrictionLevel {
    NONE,
    RESTRICTED,
    LOCKED
}
