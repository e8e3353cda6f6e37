/*
 * Declares three choices, USE_REQUESTED, USE_MAIN and SKIP, with no data.
 */
package t3.utils.gui.panels;

enum SourceChoice {
    USE_REQUESTED,
    USE_MAIN,
    SKIP
}
