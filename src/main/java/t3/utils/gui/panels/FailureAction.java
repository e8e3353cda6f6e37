/*
 * Declares four actions, ACTIVATED, OPEN_NEW_DIALOG, SKIP and RETHROW, with no data.
 */
package t3.utils.gui.panels;

enum FailureAction {
    ACTIVATED,
    OPEN_NEW_DIALOG,
    SKIP,
    RETHROW
}
