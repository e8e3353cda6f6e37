/*
 * Three access levels: none, view-only and restricted.
 */
package t3.model;

public enum AccessLevel {
    NONE,
    VIEW_ONLY,
    RESTRICTED
}
